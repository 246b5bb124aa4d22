package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.transactions.naming.TextElement;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolAware;
import com.torrenex.agent.protocol.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A transaction definition: which calls it matches (up to the subclasses), how it names them and
 * which policy applies. A matching definition can also discard the call, so that no transaction is
 * recorded for it. Naming and policy can be switched off separately; the first matching definition
 * with active naming names the transaction, the first with an active policy gives the policy.
 */
public abstract class TransactionDef extends AbstractXmlBean implements ProtocolAware {
	public static final String PROPERTY_NAMING = "naming";
	public static final String PROPERTY_POLICY = "policy";
	public static final String PROPERTY_DISCARD = "discard";
	public static final String PROPERTY_NAMING_ACTIVE = "namingActive";
	public static final String PROPERTY_POLICY_ACTIVE = "policyActive";

	/**
	 * Returned by findPolicyDef for a definition that discards its calls.
	 */
	public static final PolicyDef DISCARD_POLICY_DEF = new PolicyDef(null, null);

	private TransactionNaming naming = new TransactionNaming();
	private Policy policy;
	private boolean discard = false;
	private boolean namingActive = true;
	private boolean policyActive = true;

	protected TransactionDef() {
		policy = createPolicy();
	}

	public abstract TransactionType getTransactionType();

	/**
	 * Sets the default naming of a new definition.
	 */
	public void initDefault() {
	}

	protected Policy createPolicy() {
		return new Policy();
	}

	@BeanAccessor
	public TransactionNaming getNaming() {
		return naming;
	}

	@BeanAccessor
	public void setNaming(TransactionNaming naming) {
		TransactionNaming old = this.naming;
		this.naming = naming;
		firePropertyChange(PROPERTY_NAMING, old, naming);
	}

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		Policy old = this.policy;
		this.policy = policy;
		firePropertyChange(PROPERTY_POLICY, old, policy);
	}

	@BeanAccessor
	public boolean isDiscard() {
		return discard;
	}

	@BeanAccessor
	public void setDiscard(boolean discard) {
		boolean old = this.discard;
		this.discard = discard;
		firePropertyChange(PROPERTY_DISCARD, old, discard);
	}

	@BeanAccessor
	public boolean isNamingActive() {
		return namingActive;
	}

	@BeanAccessor
	public void setNamingActive(boolean namingActive) {
		boolean old = this.namingActive;
		this.namingActive = namingActive;
		firePropertyChange(PROPERTY_NAMING_ACTIVE, old, namingActive);
	}

	@BeanAccessor
	public boolean isPolicyActive() {
		return policyActive;
	}

	@BeanAccessor
	public void setPolicyActive(boolean policyActive) {
		boolean old = this.policyActive;
		this.policyActive = policyActive;
		firePropertyChange(PROPERTY_POLICY_ACTIVE, old, policyActive);
	}

	/**
	 * @return the policy for the transaction of the given name, {@link #DISCARD_POLICY_DEF} if this
	 * definition discards its calls
	 */
	public PolicyDef findPolicyDef(String transactionName) {
		return discard ? DISCARD_POLICY_DEF : new PolicyDef(policy, transactionName);
	}

	/**
	 * Appends the part of a naming element that does not depend on the call.
	 */
	public static void commonAppendTransactionName(NamingElement namingElement, StringBuilder name) {
		if (namingElement instanceof TextElement) {
			name.append(((TextElement)namingElement).getText());
		}
	}

	@Override
	public void read(ConfigContext ctx, DataInputStream in) throws IOException {
		discard = in.readBoolean();
		namingActive = in.readBoolean();
		policyActive = in.readBoolean();
		naming.read(ctx, in);
		policy.read(ctx, in);
	}

	@Override
	public void write(ConfigContext ctx, DataOutputStream out) throws IOException {
		out.writeBoolean(discard);
		out.writeBoolean(namingActive);
		out.writeBoolean(policyActive);
		naming.write(ctx, out);
		policy.write(ctx, out);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}
}
