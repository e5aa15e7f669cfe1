package com.lanvebex.licensing.data;

/**
 * How a license is bound: to one computer, served by a server, a failover cluster, the cloud, or
 * an authentication certificate.
 */
public enum LicenseType
{
	Nodelock, Floating, Failover, Cloud, Authentication
}
