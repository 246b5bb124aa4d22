/*
 * Names the kinds of description for which dictionary ids are requested.
 */
package com.torrenex.storage.codec;

public enum DescriptionKind
{
	TRANSACTION, PAYLOAD, SERVER_DESCRIPTION, POLICY, REMOTE_GROUP
}
