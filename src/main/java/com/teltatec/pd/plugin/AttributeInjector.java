/*
 * Adds one configured attribute to the entry of each add request before the request is parsed,
 * unless the entry already has an attribute of that name. The configuration arguments name the
 * attribute type, which is checked as a valid attribute name, and its values. applyConfiguration
 * builds an Attribute from them into a shared volatile field, and doPreParse reads that field on
 * each request. initializePlugin fills the field through applyConfiguration when the plugin
 * starts.
 */
package com.teltatec.pd.plugin;

import com.unboundid.directory.sdk.common.operation.UpdatableAddRequest;
import com.unboundid.directory.sdk.common.operation.UpdatableAddResult;
import com.unboundid.directory.sdk.common.types.ActiveOperationContext;
import com.unboundid.directory.sdk.common.types.UpdatableEntry;
import com.unboundid.directory.sdk.ds.api.Plugin;
import com.unboundid.directory.sdk.ds.config.PluginConfig;
import com.unboundid.directory.sdk.ds.types.DirectoryServerContext;
import com.unboundid.directory.sdk.ds.types.PreParsePluginResult;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.AttributeNameArgumentValueValidator;
import com.unboundid.util.args.StringArgument;

import java.util.List;

public class AttributeInjector extends Plugin {

	public static final String ATTRIBUTE_TYPE_ARG = "attribute-type";
	public static final String ATTRIBUTE_VALUE_ARG = "attribute-value";

	/**
	 * The whole Attribute is replaced on each configuration change, and volatile lets request
	 * threads see the newest one without locking.
	 */
	private volatile Attribute attribute;

	@Override
	public String getExtensionName() {
		return "Attribute Injector";
	}

	@Override
	public String[] getExtensionDescription() {
		return new String[] { "Injects real attributes into entries" };
	}

	@Override
	public void defineConfigArguments(ArgumentParser parser) throws ArgumentException {
		// The type may be given at most once.
		StringArgument attributeTypeArg = new StringArgument(null, ATTRIBUTE_TYPE_ARG, true, 1, "{attribute-type}", "The attribute type to inject into entries");
		attributeTypeArg.addValueValidator(new AttributeNameArgumentValueValidator());
		parser.addArgument(attributeTypeArg);

		// A maximum of 0 means no limit, so one or more values may be given.
		StringArgument attributeValuesArg = new StringArgument(null, ATTRIBUTE_VALUE_ARG, true, 0, "{attribute-value}", "The attribute value(s) to populate in the attribute");
		parser.addArgument(attributeValuesArg);
	}

	@Override
	public ResultCode applyConfiguration(PluginConfig config, ArgumentParser parser, List<String> adminActionsRequired, List<String> messages) {
		String attributeType = parser.getStringArgument(ATTRIBUTE_TYPE_ARG).getValue();

		List<String> attributeValues = parser.getStringArgument(ATTRIBUTE_VALUE_ARG).getValues();

		// The Attribute is built fully before it is assigned, so no request sees a half-configured
		// value.
		this.attribute = new Attribute(attributeType, attributeValues);

		return ResultCode.SUCCESS;
	}

	public void initializePlugin(DirectoryServerContext serverContext, PluginConfig config, ArgumentParser parser) throws LDAPException {
		// Passing null lists works only because applyConfiguration never touches them.
		ResultCode resultCode = applyConfiguration(config, parser, null, null);
		if (!ResultCode.SUCCESS.equals(resultCode)) {
			throw new LDAPException(ResultCode.OTHER, "Error applygin configuration during plugin initialization");
		}
	}

	public PreParsePluginResult doPreParse(ActiveOperationContext operationContext, UpdatableAddRequest request, UpdatableAddResult result) {
		UpdatableEntry entry = request.getEntry();
		// The field is read once, so the name check and the add use the same Attribute even if
		// configuration changes during the request.
		Attribute attribute = this.attribute;

		/*
		 * Add attribute to entry that if does not already contain it 
		 */
		if ( entry != null && !entry.hasAttribute(attribute.getName()) ) {
			// An entry that already has the attribute keeps its own values, and nothing is merged.
			entry.addAttribute(attribute);
		}
		return PreParsePluginResult.SUCCESS;
	}

}
