package com.torrenex.data.user.viewsettings;

import java.io.Serializable;

/**
 * The user's default search settings. Stored with the view settings.
 */
public class SearchSettings implements Serializable
{
}
