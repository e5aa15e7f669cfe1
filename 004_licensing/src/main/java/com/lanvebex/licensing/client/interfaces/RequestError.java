package com.lanvebex.licensing.client.interfaces;

/**
 * Why a license request was refused. The server reports a refusal as the code 100 + ordinal, so
 * the order of the constants is part of the protocol.
 */
public enum RequestError
{
	NoMoreAvailable,
	UserNotAllowed,
	HostNotAllowed,
	IPNotAllowed,
	FailoverNotGranted,
	ExcessiveDuration,
	OfflineInvalidKeyword,
	OfflineExceedMaxDuration,
	OfflineDisabledExtraction,
	OfflineExtractionNotAllowed,
	EditorNotRegistered,
	CommercialTypeNotAvailable,
	PricingStructNotAvailable,
	NamedUserNotWanted,
	ConcurrentNotWanted,
	UnknownProduct,
	SiteNotWanted,
	CreditNotWanted
}
