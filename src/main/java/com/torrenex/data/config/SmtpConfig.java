package com.torrenex.data.config;

import com.torrenex.agent.config.base.AbstractXmlBean;

/**
 * The mail server settings that e-mail trigger actions are sent with; part of the global
 * configuration.
 */
public class SmtpConfig extends AbstractXmlBean {
}
