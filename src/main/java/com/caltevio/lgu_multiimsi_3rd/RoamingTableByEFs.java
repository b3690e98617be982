/*
 * Orders up to three sponsor IMSI files by the first byte of each file, then searches the master
 * and sponsor files' PLMN lists for a match with a list supplied by the caller. init must run
 * first to create the file view, the 7-byte transient scratch RAM_VAR and the 4-byte
 * pririty_table. create_roaming_table fills the table once, guarded by a static flag, and find and
 * get_lowest_priority_imsi read it. RAM_VAR is reused: bytes 0–3 for sorting, byte 4 for one-byte
 * reads and the current priority, and bytes 4–6 for one MCC/MNC.
 */
package com.caltevio.lgu_multiimsi_3rd;

import javacard.framework.JCSystem;
import javacard.framework.Util;

import uicc.access.FileView;
import uicc.access.UICCSystem;
import uicc.toolkit.ProactiveHandler;
import uicc.toolkit.ProactiveHandlerSystem;

public class RoamingTableByEFs {
    /**
     * Layout: [0] is the number of sponsors with a nonzero priority byte; [1], [2] and [3] hold
     * sponsor indexes 0–2 from the largest priority byte down to the smallest.
     */
    private byte pririty_table[] = null;
    private byte RAM_VAR[];  

    private static final short MAX_CNT_PLMNLIST = 100;
    private static final short SIZE_PLMN_ACT = 5;
    private static final short SIZE_PLMN     = 5;
    private static final short SIZE_MCCMNC   = 3;
    /**
     * PLMN records start at OFF_PL 10 and step by 5 bytes (3 of MCC/MNC plus 2 more) below offset
     * 510, which gives 100 records, matching MAX_CNT_PLMNLIST.
     */
    private static final short SIZE_OF_PL    = (short)510;

    private FileView fv_mf;
    
    private static final short FID_MF              = (short)0x3F00;       
    private static final short FID_EF_MASTER_IMSI = (short)0x2F40;
    private static final short FID_EF_SPON_IMSI_1 = (short)0x2F41;
    private static final short FID_EF_SPON_IMSI_2 = (short)0x2F42;
    private static final short FID_EF_SPON_IMSI_3 = (short)0x2F43;
    
    private static final short OFF_FLAG      = (short)0;
    private static final short OFF_IMSI      = (short)1;
    private static final short OFF_PL        = (short)10;
    private static final short SHORT_ZERO    = (short)0;
    private static final byte  BYTE_0x00     = (byte)0;
    private static final byte  PRIORITY_ZERO = (byte)0;
    
    public static final byte  RT_IDX_MASTER           = (byte)0;
    public static final byte  RT_IDX_SPON1            = (byte)1;
    public static final byte  RT_IDX_SPON2            = (byte)2;
    public static final byte  RT_IDX_SPON3            = (byte)3;    
    public static final byte  RT_IDX_NULL             = (byte)(0xFF);
    
    private static final byte[] INVALID_PLMN   = {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
    
    /**
     * Static, so one flag is shared by every instance; init clears it.
     */
    private static boolean is_initialized;
    
    public void init()
    {
        fv_mf = UICCSystem.getTheUICCView(JCSystem.CLEAR_ON_RESET);

        RAM_VAR = JCSystem.makeTransientByteArray((short)7, JCSystem.CLEAR_ON_RESET);
        
        pririty_table = new byte[4];
        is_initialized = false;
    }
    
    /**
     * Selects the MF first so the fid is resolved from the root. Returns 0xFF when selection or
     * reading fails, so an unreadable file looks the same as a stored 0xFF.
     */
    public byte read_priority(short fid) 
    {
        try 
        {
            fv_mf.select(FID_MF);
            fv_mf.select(fid);
            fv_mf.readBinary(SHORT_ZERO, RAM_VAR, (short)4, (short)1);
        }
        catch(Exception e)
        {
            return (byte)(0xFF);   // file could not be selected or read
        }
        return RAM_VAR[4];
    }
    
    public boolean is_initialized()
    {
    	return is_initialized;
    }
    
    public void set_initflag(boolean flag)
    {
    	is_initialized = flag;
    }    
    
    public boolean create_roaming_table () {
        byte priority;

        byte cnt = 0;
        byte max_01 = 0, max_02 = 0, max_03 = 0;

        // Once the table is built, it is rebuilt only after set_initflag(false) or init.
        if (is_initialized == true)
        	return false;
        
        priority = read_priority(FID_EF_MASTER_IMSI);                
        // A master priority of 0 stops the build, leaving the table and the flag unchanged.
        if (priority == 0)
            return false;               
    
        RAM_VAR[0] = read_priority(FID_EF_SPON_IMSI_1);    
        RAM_VAR[1] = read_priority(FID_EF_SPON_IMSI_2);    
        RAM_VAR[2] = read_priority(FID_EF_SPON_IMSI_3);    

        if (RAM_VAR[0] != PRIORITY_ZERO)
            cnt++;

        if (RAM_VAR[1] != PRIORITY_ZERO)
            cnt++;

        if (RAM_VAR[2] != PRIORITY_ZERO)
            cnt++;
                
        // Finds the sponsor with the smallest unsigned priority byte; on a tie the earlier index
        // is kept. For example, priorities 3,1,2 give max_01=1.
        for(byte i = 1; i < 3; i++){ 
           if ((short)(0x00FF & RAM_VAR[max_01]) > (short)(0x00FF & RAM_VAR[i]))
               max_01 = i;
        }
                
        
        // Orders the two remaining sponsors. Continuing the example, max_01=1 and 3 > 2, so
        // max_02=2 and max_03=0.
        if (max_01 == 0) {
           max_02 = 1;
           max_03 = 2;
           if ((short)(0x00FF & RAM_VAR[1]) > (short)(0x00FF & RAM_VAR[2])) {
               max_02 = 2;
               max_03 = 1;
           }
        }
        else if (max_01 == 1){
           max_02 = 0;
           max_03 = 2;
           if ((short)(0x00FF & RAM_VAR[0]) > (short)(0x00FF & RAM_VAR[2])) {
              max_02 = 2;
              max_03 = 0;
           } 
        }
        else if (max_01 == 2){
           max_02 = 0;
           max_03 = 1;
           if ((short)(0x00FF & RAM_VAR[0]) > (short)(0x00FF & RAM_VAR[1])) {
               max_02 = 1;
               max_03 = 0;
           }
        }
    
        // Overwrites the priority bytes with the result, from the largest byte down: the example
        // gives [cnt, 0, 2, 1].
        RAM_VAR[0] = cnt;  
        RAM_VAR[1] = max_03;  
        RAM_VAR[2] = max_02;  
        RAM_VAR[3] = max_01;  
     
        // Writes the persistent table only when it changes; the copy is non-atomic, so it is not
        // rolled back as one unit.
        if(Util.arrayCompare(RAM_VAR, SHORT_ZERO, pririty_table, SHORT_ZERO, (short)4) != 0)
        {
            Util.arrayCopyNonAtomic(RAM_VAR, SHORT_ZERO, pririty_table, SHORT_ZERO, (short)4); 
        }
        
        is_initialized = true;

        return true;
    }
   
    /**
     * Maps 0 to the master file and 1–3 to the sponsor files; any other value gives 0.
     */
    private short get_fid(byte index) {
        switch(index) {
            case 0:
                return FID_EF_MASTER_IMSI;
            case 1:
                return FID_EF_SPON_IMSI_1;
            case 2:
                return FID_EF_SPON_IMSI_2;
            case 3:
                return FID_EF_SPON_IMSI_3;    
        }
        return SHORT_ZERO;
    }
    

    private void DEBUG(byte[] msg, short offset, short len)
    {
        ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
        pro_hdr.initDisplayText((byte)0x1, (byte)0x4, msg, offset, len);
        pro_hdr.send();     
    }

    /**
     * Searches the master first (j=0), then for j=1..count reads pririty_table[count+1-j],
     * starting at the smallest priority byte among the counted slots. When fewer than three
     * sponsors are counted, the lowest slots, which hold the smallest bytes including zeros, are
     * skipped. Adding 1 turns a table index into RT_IDX_SPON1..3. pl holds pl_cnt three-byte
     * entries. Returns 0 for a master match, 1–3 for a sponsor match, and 0xFFFF when there is no
     * match or any exception.
     */
    public short find(byte[] pl, short pl_cnt)
    {
        byte spon_idx = BYTE_0x00;  
        
        try {
           byte spon_cnt = pririty_table[0];
           
           for(byte j=0; j <= spon_cnt; j++) {    // j is priority          	              
              RAM_VAR[4] = j;
              if(j == 0){
                fv_mf.select(FID_MF);
                fv_mf.select(get_fid(j));
              }
              else
              {
                spon_idx = (byte)(pririty_table[(short)(spon_cnt+1-j)]+1);           
                fv_mf.select(FID_MF);
                fv_mf.select(get_fid(spon_idx));
              }              
              for(short i = OFF_PL; i < SIZE_OF_PL; i=(short)(i+SIZE_PLMN_ACT)) { // i is offset of PLMN
                 for(short k=0; k < pl_cnt; k++) {  // k is index of pl		                  
                    // Records that read as FF FF FF are skipped; each entry of pl is compared with
                    // the same three bytes.
                    fv_mf.readBinary(i, RAM_VAR, (short)4, SIZE_MCCMNC);
                
                    if (Util.arrayCompare(RAM_VAR, (short)4, INVALID_PLMN, (short)0, SIZE_MCCMNC) != 0) {
                        if(Util.arrayCompare(RAM_VAR, (short)4, pl, (short)(SIZE_MCCMNC*k), SIZE_MCCMNC) == 0) {
        	                if(j == 0) 
        	                return SHORT_ZERO; 
        	                else
                            return (short)spon_idx;
		                }	                               
                    }
                }
              }
           }                                                          	    
        }
        catch(Exception e)
        {}
        return (short)(0xFFFF);
        }
                            
   /**
    * Returns -1 when no sponsor is counted; otherwise returns the sponsor index with the largest
    * priority byte (pririty_table[1]) as an RT_IDX value 1–3.
    */
   public byte get_lowest_priority_imsi()
   {
      byte cnt = 0;
      cnt = pririty_table[0]; 
      if(cnt == 0) return (byte)-1;
      byte priority = pririty_table[1]; 
    
      priority = (byte)(priority + 1);
      if (priority > 3)
          return (byte)-1;
    
      return (byte)priority;    
   }        
}
