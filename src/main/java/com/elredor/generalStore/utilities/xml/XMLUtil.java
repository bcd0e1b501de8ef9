package com.elredor.generalStore.utilities.xml; public class XMLUtil { } // TMPSKEL
