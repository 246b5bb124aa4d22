package com.torrenex.data.user.viewsettings;

import java.io.Serializable;

/**
 * The user's export settings. Stored with the view settings.
 */
public class ExportSettings implements Serializable
{
}
