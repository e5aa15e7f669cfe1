package com.lanvebex.licensing.adminui.licenseusage;

/**
 * Usage row pointers.
 */
class UsageRow
{
   final int pServer;
   final int pUsage;
   final int pProc;
   final int pMainRow;
   /**
    * Set by setUsages and recomputed by setSorting. Mutable so sorting can recolor rows without
    * rebuilding them.
    */
   boolean odd;

   /**
    * Constructor
    * @param server server index
    * @param usage usage index
    * @param proc proc index
    * @param mainRow index of the usage row this row belongs to
    * @param oddFlag row color alternation flag
    */
   public UsageRow(final int server,final int usage,final int proc,final int mainRow,final boolean oddFlag)
   {
      super();
      pServer=server;
      pUsage=usage;
      pProc=proc;
      pMainRow=mainRow;
      odd=oddFlag;
   }
}
