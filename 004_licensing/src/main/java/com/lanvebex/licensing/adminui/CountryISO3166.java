/*
 * Builds and exposes one process-wide lookup table from three-letter ISO 3166-1 alpha-3 country
 * codes to Country objects, each made from its code, two integer values and one numeric value. The
 * table lives in a static Hashtable that starts empty, and initCountryMap must run before any
 * lookup returns entries. getCountryMap hands out that same shared table to any instance, so every
 * caller and every instance see one set of entries. Nothing here removes entries or checks that a
 * code is valid.
 */
package com.lanvebex.licensing.adminui;

import java.util.Hashtable;

public class CountryISO3166 {

	/**
	 * The table is public, static and not final, so any class can read it, change its entries or
	 * even point the field at another table, and every reader then sees the change. Hashtable
	 * synchronizes each put and get, but a sequence of calls is not atomic as a whole. A null key
	 * or null value makes Hashtable throw NullPointerException, and lookups are case-sensitive.
	 * For example, get("fra") returns null even though "FRA" is present, and any code not put
	 * below also returns null.
	 */
	static public Hashtable<String, Country> countryMap = new Hashtable<String, Country>();
	
	/**
	 * Fills the shared table by calling put once per listed code, always using the same code as
	 * the map key and as the Country's first argument. Because put replaces the value already
	 * stored under a key, calling this method again builds fresh Country objects for the same keys
	 * instead of adding more entries. It never clears the table first, so entries added elsewhere
	 * stay. Until this method has run, the table is empty and every lookup returns null.
	 */
	public static void initCountryMap()
	{
		// Each entry follows the same argument pattern: code, first integer, second integer, then
		// the last numeric value. For example, after this method runs, countryMap.get("FRA")
		// returns the Country built from "FRA", 1320, 291 and 675417.
		countryMap.put("AFG", new Country("AFG", 1779,   399,     652000));
		countryMap.put("ZAF", new Country("ZAF", 1473,   980,    1219912));
		countryMap.put("ALB", new Country("ALB", 1446,   342,      28748));
		countryMap.put("DEU", new Country("DEU", 1371,   265,     357046));
		countryMap.put("DZA", new Country("DZA", 1320,   450,    2381741));
		countryMap.put("AND", new Country("AND", 1317,   332,        468));
		countryMap.put("AGO", new Country("AGO", 1431,   801,    1246700));
		countryMap.put("ATG", new Country("ATG", 833 ,   547,        442));
		countryMap.put("SAU", new Country("SAU", 1620,   480,    2152000));
		countryMap.put("ARG", new Country("ARG", 834 ,  1031,    2766890));
		countryMap.put("ARM", new Country("ARM", 1617,   347,      29743));
		countryMap.put("AUS", new Country("AUS", 2301,   900,    7686850));
		countryMap.put("AUT", new Country("AUT", 1401,   285,      83871));
		countryMap.put("AZE", new Country("AZE", 1641,   350,      86600));
		countryMap.put("BHS", new Country("BHS", 720 ,   479,      13940));
		countryMap.put("BHR", new Country("BHR", 1677,   474,        665));
		countryMap.put("BGD", new Country("BGD", 1974,   495,     143998));
		countryMap.put("BRB", new Country("BRB", 846 ,   580,        430));
		countryMap.put("BLR", new Country("BLR", 1491,   234,     207600));
		countryMap.put("BEL", new Country("BEL", 1335,   258,      30528));
		countryMap.put("BLZ", new Country("BLZ", 630 ,   546,      22966));
		countryMap.put("BEN", new Country("BEN", 1314,   606,     112620));
		countryMap.put("BTN", new Country("BTN", 1971,   459,      47000));
		countryMap.put("BOL", new Country("BOL", 816 ,   849,    1098581));
		countryMap.put("BIH", new Country("BIH", 1428,   318,      51129));
		countryMap.put("BWA", new Country("BWA", 1479,   905,     581726));
		countryMap.put("BRA", new Country("BRA", 921 ,   780,    8547877));
		countryMap.put("BRN", new Country("BRN", 2175,   657,       5765));
		countryMap.put("BGR", new Country("BGR", 1476,   330,     110910));
		countryMap.put("BFA", new Country("BFA", 1290,   579,     274200));
		countryMap.put("BDI", new Country("BDI", 1526,   728,      27834));
		countryMap.put("KHM", new Country("KHM", 2121,   579,     181035));
		countryMap.put("CMR", new Country("CMR", 1380,   664,     475440));
		// The first integer varies widely across entries, for example 651 here and 2301 for "AUS",
		// so code that reads it cannot assume a small fixed range.
		countryMap.put("CAN", new Country("CAN",  651,   210,    9984670));
		countryMap.put("CPV", new Country("CPV", 1110,   551,       4033));
		countryMap.put("CAF", new Country("CAF", 1430,   635,     622984));
		countryMap.put("CHL", new Country("CHL",  786,  1011,     756950));
		countryMap.put("CHN", new Country("CHN", 2049,   399,    9641144));
		countryMap.put("CYP", new Country("CYP", 1530,   400,       9250));
		countryMap.put("COL", new Country("COL",  735,   660,    1141748));
		countryMap.put("COM", new Country("COM", 1630,   795,       2170));
		countryMap.put("COG", new Country("COG", 1419,   699,     341821));
		countryMap.put("COD", new Country("COD", 1490,   760,    2345000));
		countryMap.put("COK", new Country("COK", 2701,   820,        236));
		countryMap.put("KOR", new Country("KOR", 2220,   384,      99274));
		countryMap.put("CRI", new Country("CRI",  654,   609,      51100));
		countryMap.put("CIV", new Country("CIV", 1260,   630,     322462));
		countryMap.put("HRV", new Country("HRV", 1410,   309,      56542));
		countryMap.put("DNK", new Country("DNK", 1368,   216,      43094));
		countryMap.put("DJI", new Country("DJI", 1623,   594,      23000));
		countryMap.put("DOM", new Country("DOM",  770,   533,      48730));
		countryMap.put("DMA", new Country("DMA",  835,   563,        754));
		countryMap.put("EGY", new Country("EGY", 1521,   465,     995450));
		countryMap.put("SLV", new Country("SLV",  624,   579,      21040));
		countryMap.put("ARE", new Country("ARE", 1700,   495,      82880));
		countryMap.put("ECU", new Country("ECU",  696,   711,     283560));
		countryMap.put("ERI", new Country("ERI", 1584,   561,     121320));
		countryMap.put("EST", new Country("EST", 1470,   192,      45226));
		countryMap.put("ESP", new Country("ESP", 1281,   361,     504782));
		countryMap.put("USA", new Country("USA",  600,   360,    9629048));
		countryMap.put("ETH", new Country("ETH", 1590,   655,    1127127));
		countryMap.put("FJI", new Country("FJI", 2550,   870,      18270));
		countryMap.put("FIN", new Country("FIN", 1470,   159,     338145));
		countryMap.put("FRA", new Country("FRA", 1320,   291,     675417));
		countryMap.put("GAB", new Country("GAB", 1380,   710,     267667));
		countryMap.put("GMB", new Country("GMB", 1185,   581,      11300));
		countryMap.put("GEO", new Country("GEO", 1600,   330,      69700));
		countryMap.put("GHA", new Country("GHA", 1290,   615,     238540));
		countryMap.put("GRC", new Country("GRC", 1458,   360,     131940));
		countryMap.put("GRD", new Country("GRD",  832,   592,        350));
		countryMap.put("GTM", new Country("GTM",  615,   561,     108890));
		countryMap.put("GGY", new Country("GGY", 1296,   275,         78));
		countryMap.put("GIN", new Country("GIN", 1221,   606,     245857));
		countryMap.put("GNB", new Country("GNB", 1179,   591,      36120));
		countryMap.put("GNQ", new Country("GNQ", 1377,   681,      28051));
		countryMap.put("GUY", new Country("GUY",  846,   651,     214970));
		countryMap.put("GUF", new Country("GUF",  891,   669,      86504));
		countryMap.put("HTI", new Country("HTI",  750,   535,      27750));
		countryMap.put("HND", new Country("HND",  639,   570,     112090));
		countryMap.put("HUN", new Country("HUN", 1434,   291,      93030));
		countryMap.put("IMN", new Country("IMN", 1280,   230,        572));
		countryMap.put("IND", new Country("IND", 1881,   501,    3287590));
		countryMap.put("IDN", new Country("IDN", 2172,   699,    1919440));
		countryMap.put("IRQ", new Country("IRQ", 1611,   411,     437072));
		countryMap.put("IRL", new Country("IRL", 1269,   225,      70273));
		countryMap.put("ISL", new Country("ISL", 1209,   150,     103125));
		countryMap.put("ISR", new Country("ISR", 1557,   434,      20770));
		countryMap.put("ITA", new Country("ITA", 1377,   306,     301230));
		countryMap.put("JAM", new Country("JAM",  715,   540,      11425));
		countryMap.put("JPN", new Country("JPN", 2295,   384,     377835));
		countryMap.put("JEY", new Country("JEY", 1295,   275,        116));
		countryMap.put("JOR", new Country("JOR", 1566,   429,      92300));
		countryMap.put("KAZ", new Country("KAZ", 1761,   279,    2717300));
		countryMap.put("KEN", new Country("KEN", 1590,   720,     582647));
		countryMap.put("KGZ", new Country("KGZ", 1830,   340,     198500));
		countryMap.put("KWT", new Country("KWT", 1650,   441,      17818));
		countryMap.put("LAO", new Country("LAO", 2070,   531,     236800));
		countryMap.put("LSO", new Country("LSO", 1505,   950,      30355));
		countryMap.put("LVA", new Country("LVA", 1470,   207,      64589));
		countryMap.put("LBN", new Country("LBN", 1563,   402,      10452));
		countryMap.put("LBR", new Country("LBR", 1224,   639,     111370));
		countryMap.put("LBY", new Country("LBY", 1431,   465,    1759540));
		countryMap.put("LIE", new Country("LIE", 1374,   291,        160));
		countryMap.put("LTU", new Country("LTU", 1464,   219,      65303));
		countryMap.put("LUX", new Country("LUX", 1350,   270,       2586));
		countryMap.put("MKD", new Country("MKD", 1458,   336,      25713));
		countryMap.put("MDG", new Country("MDG", 1650,   900,     587040));
		countryMap.put("MYS", new Country("MYS", 2172,   669,     329750));
		countryMap.put("MWI", new Country("MWI", 1555,   800,     118844));
		countryMap.put("MDV", new Country("MDV", 1851,   660,        298));
		countryMap.put("MLI", new Country("MLI", 1281,   554,    1241238));
		countryMap.put("MLT", new Country("MLT", 1405,   387,        316));
		countryMap.put("MMR", new Country("MMR", 2010,   519,     678500));
		countryMap.put("MAR", new Country("MAR", 1254,   420,     446550));
		countryMap.put("MHL", new Country("MHL", 2502,   630,        181));
		countryMap.put("MUS", new Country("MUS", 1730,   870,       1860));
		countryMap.put("MRT", new Country("MRT", 1221,   525,    1030700));
		countryMap.put("MEX", new Country("MEX",  540,   510,    1972550));
		countryMap.put("FSM", new Country("FSM", 2402,   680,        702));
		countryMap.put("MDA", new Country("MDA", 1500,   291,      33843));
		countryMap.put("MCO", new Country("MCO", 1355,   320,          2));
		countryMap.put("MNG", new Country("MNG", 2001,   291,    1565000));
		countryMap.put("MNE", new Country("MNE", 1440,   327,      13812));
		countryMap.put("MOZ", new Country("MOZ", 1581,   845,     801590));
		countryMap.put("MMR", new Country("MMR", 2020,   510,     678500));
		countryMap.put("NAM", new Country("NAM", 1431,   885,     825418));
		// The last argument can also be a decimal literal, as in 21.3 here or 0.44 for "VAT". The
		// Country constructor therefore must accept a double in that position, and the
		// whole-number literals in the other entries are widened to double.
		countryMap.put("NRU", new Country("NRU", 2540,   655,       21.3));
		countryMap.put("NPL", new Country("NPL", 1910,   450,     147181));
		countryMap.put("NIC", new Country("NIC",  651,   585,     129494));
		countryMap.put("NER", new Country("NER", 1371,   546,    1267000));
		countryMap.put("NGA", new Country("NGA", 1350,   600,     923768));
		countryMap.put("NFK", new Country("NFK", 2540,   920,       34.6));
		countryMap.put("NOR", new Country("NOR", 1365,   180,     324220));
		countryMap.put("NZL", new Country("NZL", 2500,  1060,     268680));
		countryMap.put("OMN", new Country("OMN", 1719,   519,     309500));
		countryMap.put("UGA", new Country("UGA", 1545,   684,     241038));
		countryMap.put("UZB", new Country("UZB", 1749,   339,     447400));
		countryMap.put("PAK", new Country("PAK", 1800,   459,     803940));
		countryMap.put("PAN", new Country("PAN",  684,   621,      78200));
		countryMap.put("PNG", new Country("PNG", 2390,   745,     462840));
		countryMap.put("PRY", new Country("PRY",  861,   894,     406750));
		countryMap.put("NLD", new Country("NLD", 1344,   246,      41526));
		countryMap.put("PER", new Country("PER",  726,   780,    1285220));
		countryMap.put("PHL", new Country("PHL", 2211,   561,     300000));
		countryMap.put("POL", new Country("POL", 1431,   246,     312685));
		countryMap.put("PRT", new Country("PRT", 1245,   351,      92391));
		countryMap.put("QAT", new Country("QAT", 1680,   480,      11437));
		countryMap.put("ROU", new Country("ROU", 1476,   300,     238391));
		countryMap.put("GBR", new Country("GBR", 1275,   246,     244101));
		countryMap.put("RUS", new Country("RUS", 1851,   150,   17075400));
		countryMap.put("RWA", new Country("RWA", 1530,   715,      26338));
		countryMap.put("SMR", new Country("SMR", 1392,   318,         61));
		countryMap.put("VAT", new Country("VAT", 1392,   333,       0.44));
		// This entry and the next two pass 0 for both integer arguments. Any code that reads those
		// two values from the Country gets zeros for these codes.
		countryMap.put("LCA", new Country("LCA",    0,     0,        620));
		countryMap.put("SLB", new Country("SLB",    0,     0,      28450));
		countryMap.put("WSM", new Country("WSM",    0,     0,       2944));
		countryMap.put("SEN", new Country("SEN", 1185,   567,     196723));
		countryMap.put("SRB", new Country("SRB", 1449,   321,      88361));
		countryMap.put("SYC", new Country("SYC", 1730,   740,        455));
		countryMap.put("SLE", new Country("SLE", 1206,   624,      71740));
		countryMap.put("SGP", new Country("SGP", 2097,   690,        699));
		countryMap.put("SVK", new Country("SVK", 1431,   276,      48845));
		countryMap.put("SVN", new Country("SVN", 1407,   300,      20273));
		countryMap.put("SOM", new Country("SOM", 1665,   620,     637657));
		countryMap.put("LKA", new Country("LKA", 1910,   630,      65610));
		countryMap.put("SWE", new Country("SWE", 1404,   195,     449964));
		countryMap.put("CHE", new Country("CHE", 1359,   294,      41285));
		countryMap.put("SUR", new Country("SUR",  870,   660,     163270));
		countryMap.put("SWZ", new Country("SWZ", 1535,   925,      17363));
		countryMap.put("TJK", new Country("TJK", 1820,   365,     143100));
		countryMap.put("THA", new Country("THA", 2060,   560,     514000));
		countryMap.put("TZA", new Country("TZA", 1566,   740,     945087));
		countryMap.put("CZE", new Country("CZE", 1404,   264,      78866));
		countryMap.put("TCD", new Country("TCD", 1446,   561,    1284000));
		countryMap.put("TLS", new Country("TLS", 2259,   774,      15410));
		countryMap.put("TGO", new Country("TGO", 1310,   645,      56785));
		countryMap.put("TUN", new Country("TUN", 1371,   390,     163610));
		countryMap.put("TKM", new Country("TKM", 1719,   351,     488100));
		countryMap.put("TUR", new Country("TUR", 1551,   354,     814578));
		countryMap.put("UKR", new Country("UKR", 1521,   270,     603700));
		countryMap.put("URY", new Country("URY",  894,   981,     176220));
		countryMap.put("VEN", new Country("VEN",  795,   630,     916445));
		countryMap.put("VNM", new Country("VNM", 2094,   591,     331690));
		countryMap.put("YEM", new Country("YEM", 1659,   561,     527970));
		countryMap.put("ZMB", new Country("ZMB", 1506,   825,     752614));
		countryMap.put("ZWE", new Country("ZWE", 1518,   864,     390580));
		
	}
	
	/**
	 * This is an instance method, yet it returns the static table. Every instance, and any code
	 * that reads countryMap directly, therefore gets the same object. It does not call
	 * initCountryMap, so it returns an empty table if that method has not run yet.
	 */
	public Hashtable<String, Country> getCountryMap()
	{
		// Returns the live table and not a copy, so a put or remove by the caller changes what
		// every other user of the map sees.
		return countryMap;
	}
}
