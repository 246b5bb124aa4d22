package com.torrenex.data.user.viewsettings;

import java.io.Serializable;

/**
 * The user's settings of the VM panel. Stored with the view settings.
 */
public class VmPanelSettings implements Serializable
{
}
