package com.torrenex.data.user.viewsettings;

import java.io.Serializable;

/**
 * The user's search settings of the log view. Stored with the view settings.
 */
public class LogSearchSettings implements Serializable
{
}
