package com.elredor.generalStore.utilities; public class GProgressMonitor { } // TMPSKEL
