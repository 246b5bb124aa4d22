package com.torrenex.data.user.viewsettings;

import java.io.Serializable;

/**
 * The user's search settings for packages. Stored with the view settings.
 */
public class PackageSearchSettings implements Serializable
{
}
