/*
 * Builds an extract-nomad request from command-line options, sends it through the transport and
 * formats the returned nomadic license data. The command-line entry gathers option values into
 * eight positional arguments, with defaults for those not given. executeCommand unpacks them in
 * the same order and checks the duration and the product, model type and token count combination.
 * It then fills an IExtractNomad message and executes it. The response is wrapped in Result, whose
 * text, one localized line per returned item, becomes the success string.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IExtractNomad;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;

/**
 * A class used to return nomadic license data.
 *
 */
public class ExtractNomadAction extends NomadAction {

	// The list of available options.
	//
	private final OptionDesc[] availableOptions =
	{
		// No command parameter.
		//
		OptionDesc.NOCOMMANDPARAMETER,

		new OptionDesc(getOptionAliases("serverFile"),
				false,
				1,
				new OptionDesc.ValueType[]{OptionDesc.ValueType.OptReadFile}),

		new OptionDesc(getOptionAliases("editorId"),
				false,
				1,
				new OptionDesc.ValueType[]{OptionDesc.ValueType.OptLicenseId}),

		new OptionDesc(getOptionAliases("tenantId"),
				false,
				1,
				new OptionDesc.ValueType[]{}),

		new OptionDesc(getOptionAliases("duration"),
				false,
				1,
				new OptionDesc.ValueType[]{OptionDesc.ValueType.OptPositiveNumber}),

		new OptionDesc(getOptionAliases("product"),
				false,
				1,
				new OptionDesc.ValueType[]{}),

		new OptionDesc(getOptionAliases("modelType"),
				false,
				ModelType.values(),
				new OptionDesc.ValueType[]{OptionDesc.ValueType.OptChoice}),

		new OptionDesc(getOptionAliases("keyword"),
				false,
				1,
				new OptionDesc.ValueType[]{}),

		new OptionDesc(getOptionAliases("numberOfTokens"),
				false,
				1,
				new OptionDesc.ValueType[]{OptionDesc.ValueType.OptPositiveNumber}),
		};

	public ExtractNomadAction(AdminConsole anAdminConsole) {
		super(anAdminConsole, "ExtractNomadCommand");
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] fragments) {
		String aServerDefinitionFile = null;
		// Editor id used when the editorId option is absent.
		UID anEditorId = UID.fromString("5E756A80-1C80-478D-B83A-1D5913677621");
		String aTenantId = null;
		// The default of 30 is also the largest duration executeCommand accepts.
		int aDuration = 30;
		String aProduct = null;
		com.lanvebex.licensing.data.ModelType aModelType = null;
		String aKeyword = null;
		// -1 means no token count was given; executeCommand tests for this value.
		int aNumberOfTokens = -1;

		for (CommandLineParser.Fragment aFragment : fragments) {
			switch (aFragment.getOptionIndex()) {
			case 1:
				aServerDefinitionFile = aFragment.getStringValue();
				break;
			case 2:
				anEditorId = aFragment.getUID();
				break;
			case 3:
				aTenantId = aFragment.getStringValue();
				break;
			case 4:
				aDuration = aFragment.getIntValue();
				break;
			case 5:
				aProduct = aFragment.getStringValue();
				break;
			case 6:
				// The choice index is a position in ModelType.values(), the same array the option
				// was declared with.
				aModelType = ModelType.values()[aFragment.getChoiceIndex()];
				break;
			case 7:
				aKeyword = aFragment.getStringValue();
				break;
			case 8:
				aNumberOfTokens = aFragment.getIntValue();
				break;
			}
		}

		// Argument order must match the casts at the start of executeCommand.
		return executeActionAndReturn(null, aServerDefinitionFile, anEditorId, aTenantId, aDuration, aProduct, aModelType, aKeyword, aNumberOfTokens);
	}

	@Override
	protected Object executeCommand(Object[] argv) throws IOException {
		final String aServerDefinitionFile = (String) argv[0];
		final UID anEditorId = (UID) argv[1];
		final String aTenantId = (String) argv[2];
		// These unboxing casts need Integer values in argv[3] and argv[7].
		final int aDuration = (int) argv[3];
		final String aProduct = (String) argv[4];
		ModelType aModelType = (ModelType) argv[5];
		final String aKeyword = (String) argv[6];
		final int aNumberOfTokens = (int) argv[7];

		// Stays 1 unless a token model supplies its own count.
		int aQuantity = 1;
		final String[] someServerDefinitions = getServerDefinitions(aServerDefinitionFile);
		// the error is already set (not a nomad server, no or empty definitions file)
		if (someServerDefinitions == null)
			return null;

		// Only 1 to 30 inclusive passes; for example 0 or 31 is rejected with INVALIDPARAMETER.
		if (aDuration <= 0 || aDuration > 30)
			return resultError(INVALIDPARAMETER, getNls("Error.InvalidDuration.Text", aDuration));

		// Without a product, giving a model type or a token count is rejected.
		if (aProduct == null) {
			if (aModelType != null) {
				return resultError(INVALIDPARAMETER, getNls("Error.MisusedModelType.Text"));
			}

			if (aNumberOfTokens != -1) {
				return resultError(INVALIDPARAMETER, getNls("Error.MisusedNumberOfTokens.Text"));
			}
		} else {
			if (aModelType == null) {
				return resultError(INVALIDPARAMETER, getNls("Error.MissingModelType.Text"));
			}

			// A number of tokens is required for token models only.
			//
			if (aModelType == ModelType.Token) {
				if (aNumberOfTokens == -1) {
					return resultError(INVALIDPARAMETER, getNls("Error.MissingNumberOfTokens.Text"));
				}

				aQuantity = aNumberOfTokens;
			} else {
				// A model type other than Token must not carry a token count.
				if (aNumberOfTokens != -1) {
					return resultError(INVALIDPARAMETER, getNls("Error.MissingNumberOfTokens.Text"));
				}
			}
		}

		IExtractNomad aMessage = master.getMessageFactory().createExtractNomadMessage();
		aMessage.setServerDefinitions(someServerDefinitions);
		aMessage.setEditorId(anEditorId);
		// An absent tenant is sent as an empty string, never null.
		aMessage.setTenantId(aTenantId == null ? "" : aTenantId);
		aMessage.setDuration(aDuration);

		// The feature is set only with a product; its quantity is 1 or, for a token model, the
		// token count.
		if (aProduct != null) {
			aMessage.setFeature(aProduct, aModelType, aQuantity, aKeyword);
		}

		final Result aResult = new Result(master.getTransport().executeMessage(aMessage));
		setSuccessString(aResult.toString());

		return aResult;
	}

	/**
	 * @return The description of the command line parameters.
	 */
	public OptionDesc[] getOptionDescriptions() {
		return availableOptions;
	}
	
	/**
	 * Empty override: this action prints no help of its own.
	 */
	public void printHelp() {
	}

	/**
	 * The result of a nomad extraction.
	 *
	 */
	public class Result {
		private IExtractNomad response;

		public Result(IExtractNomad aResponse) {
			response = aResponse;
		}

		@Override
		public String toString() {
			StringBuilder aBuilder = new StringBuilder();
			String aPrefix = "\t";

			// Each item is a key suffix followed by its arguments. For example {"X","a","b"} gives
			// the text for NomadCommand.Result.X.Text with arguments a and b. Items of length 0
			// are skipped.
			for (String[] aResultItem : response.getResult()) {
				if (aResultItem.length >= 1) {
					String aKey = "NomadCommand.Result." + aResultItem[0] + ".Text";
					String[] someArguments = new String[aResultItem.length - 1];

					for (int i = 0 ; i < someArguments.length ; i++) {
						someArguments[i] = aResultItem[i + 1];
					}

					aBuilder.append(aPrefix);
					aBuilder.append(AdminConsole.getNls(aKey, someArguments));
					// The first line gets only a tab, and later lines get a line separator before
					// the tab, so the text never ends with a separator.
					aPrefix = lineSeparator + "\t";
				}
			}

			return aBuilder.toString();
		}
	}
}
