package com.lanvebex.licensing.adminui.map;

import com.lanvebex.licensing.admin.util.MessageCatalog;

import java.util.HashMap;
import java.util.Locale;

/**
 * Map from three-letter ISO 3166 country codes to the country's localized name, map position and
 * area.
 */
class CountryISO3166 extends HashMap<String, Country>
{
	CountryISO3166()
	{
		// Names are looked up once, in the default locale at construction time, so a later locale
		// change does not relabel entries.
		MessageCatalog mc = new MessageCatalog(Locale.getDefault());
		// Arguments are code, x, y and area in km². The trailing French names are notes only; the
		// displayed name always comes from the message catalog.
		put(mc, "AFG", 1779, 399, 652000); // Afghanistan
		put(mc, "ZAF", 1473, 980, 1219912); // Afrique du Sud
		put(mc, "ALB", 1446, 342, 28748); // Albanie
		put(mc, "DEU", 1371, 265, 357046); // Allemagne
		put(mc, "DZA", 1320, 450, 2381741); // Algérie
		put(mc, "AND", 1317, 332, 468); // Andorre
		put(mc, "AGO", 1431, 801, 1246700); // Angola
		put(mc, "ATG", 833, 547, 442); // Antigua et Barbuda
		put(mc, "SAU", 1620, 480, 2152000); // Arabie saoudite
		put(mc, "ARG", 834, 1031, 2766890); // Argentine
		put(mc, "ARM", 1617, 347, 29743); // Arménie
		put(mc, "AUS", 2301, 900, 7686850); // Australie
		put(mc, "AUT", 1401, 285, 83871); // Autriche
		put(mc, "AZE", 1641, 350, 86600); // Azerbaïdjan
		put(mc, "BHS", 720, 479, 13940); // Bahamas
		put(mc, "BHR", 1677, 474, 665); // Bahreïn
		put(mc, "BGD", 1974, 495, 143998); // Bangladesh
		put(mc, "BRB", 846, 580, 430); // Barbade
		put(mc, "BLR", 1491, 234, 207600); // Biélorussie
		put(mc, "BEL", 1335, 258, 30528); // Belgique
		put(mc, "BLZ", 630, 546, 22966); // Belize
		put(mc, "BEN", 1314, 606, 112620); // Bénin
		put(mc, "BTN", 1971, 459, 47000); // Bhoutan
		put(mc, "BOL", 816, 849, 1098581); // Bolivie
		put(mc, "BIH", 1428, 318, 51129); // Bosnie-Herzégovine
		put(mc, "BWA", 1479, 905, 581726); // Botswana
		put(mc, "BRA", 921, 780, 8547877); // Brésil
		put(mc, "BRN", 2175, 657, 5765); // Brunéi
		put(mc, "BGR", 1476, 330, 110910); // Bulgarie
		put(mc, "BFA", 1290, 579, 274200); // Burkina Faso
		put(mc, "BDI", 1526, 728, 27834); // Burundi
		put(mc, "KHM", 2121, 579, 181035); // Cambodge
		put(mc, "CMR", 1380, 664, 475440); // Cameroun
		put(mc, "CAN", 651, 210, 9984670); // Canada
		put(mc, "CPV", 1110, 551, 4033); // Cap-Vert
		put(mc, "CAF", 1430, 635, 622984); // Centrafrique
		put(mc, "CHL", 786, 1011, 756950); // Chili
		put(mc, "CHN", 2049, 399, 9641144); // Chine
		put(mc, "CYP", 1530, 400, 9250); // Chypre
		put(mc, "COL", 735, 660, 1141748); // Colombie
		put(mc, "COM", 1630, 795, 2170); // Comores
		put(mc, "COG", 1419, 699, 341821); // Congo
		// COG and COD are separate keys even though both notes read "Congo"; each gets its own
		// catalog label.
		put(mc, "COD", 1490, 760, 2345000); // Congo
		put(mc, "COK", 2701, 820, 236); // Îles Cook
		put(mc, "KOR", 2220, 384, 99274); // Corée du Sud
		put(mc, "CRI", 654, 609, 51100); // Costa Rica
		put(mc, "CIV", 1260, 630, 322462); // Côte d'Ivoire
		put(mc, "HRV", 1410, 309, 56542); // Croatie
		put(mc, "DNK", 1368, 216, 43094); // Danemark
		put(mc, "DJI", 1623, 594, 23000); // Djibouti
		put(mc, "DOM", 770, 533, 48730); // République dominicaine
		put(mc, "DMA", 835, 563, 754); // Dominique
		put(mc, "EGY", 1521, 465, 995450); // Égypte
		put(mc, "SLV", 624, 579, 21040); // El Salvador
		put(mc, "ARE", 1700, 495, 82880); // Émirats arabes unis
		put(mc, "ECU", 696, 711, 283560); // Équateur
		put(mc, "ERI", 1584, 561, 121320); // Érythrée
		put(mc, "EST", 1470, 192, 45226); // Estonie
		put(mc, "ESP", 1281, 361, 504782); // Espagne
		put(mc, "USA", 600, 360, 9629048); // États-Unis
		put(mc, "ETH", 1590, 655, 1127127); // Éthiopie
		put(mc, "FJI", 2550, 870, 18270); // Fidji
		put(mc, "FIN", 1470, 159, 338145); // Finlande
		put(mc, "FRA", 1320, 291, 675417); // France
		put(mc, "GAB", 1380, 710, 267667); // Gabon
		put(mc, "GMB", 1185, 581, 11300); // Gambie
		put(mc, "GEO", 1600, 330, 69700); // Géorgie
		put(mc, "GHA", 1290, 615, 238540); // Ghana
		put(mc, "GRC", 1458, 360, 131940); // Grèce
		put(mc, "GRD", 832, 592, 350); // Grenade
		put(mc, "GTM", 615, 561, 108890); // Guatemala
		// The table also holds territories that are not sovereign states, such as Guernsey and
		// Jersey. Their positions sit only one unit apart.
		put(mc, "GGY", 1296, 275, 78); // Guernesey
		put(mc, "GIN", 1221, 606, 245857); // Guinée
		put(mc, "GNB", 1179, 591, 36120); // Guinée-Bissau
		put(mc, "GNQ", 1377, 681, 28051); // Guinée équatoriale
		put(mc, "GUY", 846, 651, 214970); // Guyane
		put(mc, "GUF", 891, 669, 86504); // Guyane française
		put(mc, "HTI", 750, 535, 27750); // Haïti
		put(mc, "HND", 639, 570, 112090); // Honduras
		put(mc, "HUN", 1434, 291, 93030); // Hongrie
		// A key that is missing here has no Country entry, whether it is a territory or a state.
		put(mc, "IMN", 1280, 230, 572); // Île de Man
		put(mc, "IND", 1881, 501, 3287590); // Inde
		put(mc, "IDN", 2172, 699, 1919440); // Indonésie
		put(mc, "IRQ", 1611, 411, 437072); // Irak
		put(mc, "IRL", 1269, 225, 70273); // Irlande
		put(mc, "ISL", 1209, 150, 103125); // Islande
		put(mc, "ISR", 1557, 434, 20770); // Israël
		put(mc, "ITA", 1377, 306, 301230); // Italie
		put(mc, "JAM", 715, 540, 11425); // Jamaïque
		put(mc, "JPN", 2295, 384, 377835); // Japon
		put(mc, "JEY", 1295, 275, 116); // Jersey
		put(mc, "JOR", 1566, 429, 92300); // Jordanie
		put(mc, "KAZ", 1761, 279, 2717300); // Kazakhstan
		put(mc, "KEN", 1590, 720, 582647); // Kenya
		put(mc, "KGZ", 1830, 340, 198500); // Kirghizistan
		put(mc, "KWT", 1650, 441, 17818); // Koweït
		put(mc, "LAO", 2070, 531, 236800); // Laos
		put(mc, "LSO", 1505, 950, 30355); // Lesotho
		put(mc, "LVA", 1470, 207, 64589); // Lettonie
		put(mc, "LBN", 1563, 402, 10452); // Liban
		put(mc, "LBR", 1224, 639, 111370); // Liberia
		put(mc, "LBY", 1431, 465, 1759540); // Libye
		put(mc, "LIE", 1374, 291, 160); // Liechtenstein
		put(mc, "LTU", 1464, 219, 65303); // Lituanie
		put(mc, "LUX", 1350, 270, 2586); // Luxembourg
		put(mc, "MKD", 1458, 336, 25713); // Macédoine du Nord
		put(mc, "MDG", 1650, 900, 587040); // Madagascar
		put(mc, "MYS", 2172, 669, 329750); // Malaisie
		put(mc, "MWI", 1555, 800, 118844); // Malawi
		put(mc, "MDV", 1851, 660, 298); // Maldives
		put(mc, "MLI", 1281, 554, 1241238); // Mali
		put(mc, "MLT", 1405, 387, 316); // Malte
		put(mc, "MMR", 2010, 519, 678500); // Birmanie
		put(mc, "MAR", 1254, 420, 446550); // Maroc
		put(mc, "MHL", 2502, 630, 181); // Îles Marshall
		put(mc, "MUS", 1730, 870, 1860); // Ile Maurice
		put(mc, "MRT", 1221, 525, 1030700); // Mauritanie
		put(mc, "MEX", 540, 510, 1972550); // Mexique
		put(mc, "FSM", 2402, 680, 702); // Micronésie
		put(mc, "MDA", 1500, 291, 33843); // Moldavie
		// Areas range from under one km² to over seventeen million. For example, Monaco is 2 and
		// Russia is 17075400.
		put(mc, "MCO", 1355, 320, 2); // Monaco
		put(mc, "MNG", 2001, 291, 1565000); // la Mongolie
		put(mc, "MNE", 1440, 327, 13812); // Montenegro
		put(mc, "MOZ", 1581, 845, 801590); // Mozambique
		put(mc, "MMR", 2020, 510, 678500); // Birmanie
		put(mc, "NAM", 1431, 885, 825418); // Namibie
		// Nauru, Norfolk Island and the Vatican have fractional areas (21.3, 34.6, 0.44), which is
		// why area is a double rather than an int.
		put(mc, "NRU", 2540, 655, 21.3); // Nauru
		put(mc, "NPL", 1910, 450, 147181); // Népal
		put(mc, "NIC", 651, 585, 129494); // Nicaragua
		put(mc, "NER", 1371, 546, 1267000); // Le Niger
		put(mc, "NGA", 1350, 600, 923768); // Nigeria
		put(mc, "NFK", 2540, 920, 34.6); // Ile Norfolk
		put(mc, "NOR", 1365, 180, 324220); // Norvège
		put(mc, "NZL", 2500, 1060, 268680); // Nouvelle-Zélande
		put(mc, "OMN", 1719, 519, 309500); // Oman
		put(mc, "UGA", 1545, 684, 241038); // Ouganda
		put(mc, "UZB", 1749, 339, 447400); // Ouzbékistan
		put(mc, "PAK", 1800, 459, 803940); // Pakistan
		put(mc, "PAN", 684, 621, 78200); // Panama
		put(mc, "PNG", 2390, 745, 462840); // Papouasie-Nouvelle-Guinée
		put(mc, "PRY", 861, 894, 406750); // Paraguay
		put(mc, "NLD", 1344, 246, 41526); // Pays-Bas
		put(mc, "PER", 726, 780, 1285220); // Pérou
		put(mc, "PHL", 2211, 561, 300000); // Les Philippines
		put(mc, "POL", 1431, 246, 312685); // Pologne
		put(mc, "PRT", 1245, 351, 92391); // Portugal
		put(mc, "QAT", 1680, 480, 11437); // Qatar
		put(mc, "ROU", 1476, 300, 238391); // Roumanie
		put(mc, "GBR", 1275, 246, 244101); // Le Royaume-Uni
		put(mc, "RUS", 1851, 150, 17075400); // Russie
		put(mc, "RWA", 1530, 715, 26338); // Rwanda
		put(mc, "SMR", 1392, 318, 61); // Saint-Marin
		put(mc, "VAT", 1392, 333, 0.44); // Saint-Siège (Vatican)
		put(mc, "LCA", 0, 0, 620); // Sainte-Lucie
		put(mc, "SLB", 0, 0, 28450); // Îles Salomon
		put(mc, "WSM", 0, 0, 2944); // Samoa
		put(mc, "SEN", 1185, 567, 196723); // Sénégal
		put(mc, "SRB", 1449, 321, 88361); // Serbie
		put(mc, "SYC", 1730, 740, 455); // Seychelles
		put(mc, "SLE", 1206, 624, 71740); // Sierra Leone
		put(mc, "SGP", 2097, 690, 699); // Singapour
		put(mc, "SVK", 1431, 276, 48845); // Slovaquie
		put(mc, "SVN", 1407, 300, 20273); // Slovénie
		put(mc, "SOM", 1665, 620, 637657); // Somalie
		put(mc, "LKA", 1910, 630, 65610); // Sri Lanka
		put(mc, "SWE", 1404, 195, 449964); // Suède
		put(mc, "CHE", 1359, 294, 41285); // la Suisse
		put(mc, "SUR", 870, 660, 163270); // Suriname
		put(mc, "SWZ", 1535, 925, 17363); // Swaziland
		put(mc, "TJK", 1820, 365, 143100); // Tadjikistan
		put(mc, "THA", 2060, 560, 514000); // Thaïlande
		put(mc, "TZA", 1566, 740, 945087); // Tanzanie
		put(mc, "CZE", 1404, 264, 78866); // République Tchèque
		put(mc, "TCD", 1446, 561, 1284000); // Le Tchad
		put(mc, "TLS", 2259, 774, 15410); // Timor oriental
		put(mc, "TGO", 1310, 645, 56785); // Togo
		put(mc, "TUN", 1371, 390, 163610); // Tunisie
		put(mc, "TKM", 1719, 351, 488100); // Turkménistan
		put(mc, "TUR", 1551, 354, 814578); // Turquie
		put(mc, "UKR", 1521, 270, 603700); // Ukraine
		put(mc, "URY", 894, 981, 176220); // Uruguay
		put(mc, "VEN", 795, 630, 916445); // Venezuela
		put(mc, "VNM", 2094, 591, 331690); // Viêt Nam
		put(mc, "YEM", 1659, 561, 527970); // Yémen
		put(mc, "ZMB", 1506, 825, 752614); // Zambia
		put(mc, "ZWE", 1518, 864, 390580); // Zimbabwe
	}

	/**
	 * The catalog lookup uses the "LicenseLocalisation" group with the country code as message
	 * key, so codes here must match catalog keys.
	 */
	private void put(MessageCatalog mc, String name, int x, int y, double superficie)
	{
		// This two-argument call resolves to HashMap.put, not to this four-argument helper,
		// because the argument lists differ.
		put(name, new Country(mc.get("LicenseLocalisation", name), x, y, superficie));
	}
}
