package com.caltevio.remote;

import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.caltevio.javacard.globalmgr.GlobalPlatformRegistryEntry;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.Util;

public class AdministrationAgent
{

	GlobalPlatformRegistryEntry GPRegEntry=null;
    public byte[] triggeringParam=null;
	byte sdIndex;
    byte callerIndex;
    
    
    AdministrationAgent(){
    	triggeringParam = new byte[257];
        NativeMethods.setJCREentry(triggeringParam,false);
    }
    
    public void clear(){
        sdIndex=0;
        callerIndex=0;
    }

    /**
     * set administration agent info with the index of SD.
     * @param sdIndex
     */
    public void setAdminAgentInfo( byte sdIndex ){
    	this.sdIndex = sdIndex;
    }

    /**
     * set administration agent info with the indexies of SD and caller app.
     * @param sdIndex
     */
    public void setAdminAgentInfo(byte sdIndex, byte callerIndex )
    {
    	this.sdIndex = sdIndex;
        this.callerIndex = callerIndex;        
    }
    
    /**
     * return the certain parameter in the administration session. 
     * @param infoType
     * @param destBuff
     * @param destOffset
     */
    public short getSDAdminSessionParam(byte infoType, byte[] destBuff, short destOffset){
		short temp = 0;
    	switch (infoType)
		{					
		case (byte) 0x84:
		case (byte) 0x85:				
		case (byte) 0x86:
        case (byte) 0x89:
		case (byte) 0x8A:				
		case (byte) 0x8B:
		case (byte) 0x8C:
			if((temp = getValueByTag(infoType, triggeringParam, (short)1,(short)((triggeringParam[0])&0xFF), destBuff, destOffset, false)) != -1)
				return temp;
			 //caller id
			temp = 0;
			
			GPRegEntry = GlobalMgr.getRegistryEntry(sdIndex);
	        byte[] sdParam =GPRegEntry.getAdminSessionParam();
	        if(sdParam == null  ){    
                GPRegEntry = GlobalMgr.getRegistryEntry(callerIndex);
		        sdParam =GPRegEntry.getAdminSessionParam();
	        }
		     
			if(sdParam != null && (temp = getValueByTag(infoType, sdParam, (short)1,(short)((sdParam[0])&0xFF), destBuff, destOffset, false)) != -1)
				return temp;
			//generic uicc access
			temp = 0;				
			GPRegEntry = GlobalMgr.getRegistryEntry((byte)1);
	        sdParam =GPRegEntry.getAdminSessionParam();
			return getValueByTag(infoType, sdParam, (short)1,(short)((sdParam[0])&0xFF), destBuff, destOffset, false);	        
		}
		return -1;		

	}
	
    
    public short getValueByTag(byte tag, byte[] srcBuffer,
            short srcOffset, short srcLen,
            byte[] destBuffer, short destOffset, 
            boolean getNextOccurrence){

short len;
short offset = srcOffset;
byte receivedTag;
byte orgTag=tag;
// these tags are nested inside the 0x89 TLV
if(orgTag ==(byte)0x8A||orgTag==(byte)0x8B ||orgTag==(byte)0x8C){
	tag =(byte)0x89;
}
while(offset<srcLen)
{
receivedTag = srcBuffer[(short)(offset++ & 0xFF)];
if((receivedTag == tag)||(receivedTag ==(byte)(tag|0x80)))
{
	if(((orgTag !=((byte)0x89))&&(tag ==((byte)0x89))))
	{
		// skip the length of the enclosing TLV
		offset = (short)((offset + 1) & 0xFF);
		
		
		while(offset<(short)srcLen)

		{

			receivedTag=srcBuffer[(short)(offset++ & 0xFF)];
			
			if(receivedTag==orgTag)
			{
	len = (short)(srcBuffer[(short)(offset++ & 0xFF)]&0xFF);//tlv length
	return Util.arrayCopyNonAtomic(srcBuffer,offset,destBuffer,destOffset,len);

			}
			
			// go to next nested tlv
			offset = (short)((offset + 1 + srcBuffer[offset]) & 0xFF);
		}

		
		continue;
		
		

	}
	
	//adm session params
	else
	
	if(getNextOccurrence == false)
	{
	len = (short)(srcBuffer[(short)(offset++ & 0xFF)]&0xFF);//tlv length
	return Util.arrayCopyNonAtomic(srcBuffer,offset,destBuffer,destOffset,len);
	}
	
	else
		getNextOccurrence = false;
}	

	//tag not found at this level,go to next tlv
	offset = (short)((offset + 1 + srcBuffer[offset]) & 0xFF);
}
return -1;

    }
   
	
	public short getKeyVerKeyId(){
    	
    	short off =1;
    	short len = 0;
		short tag = 0;
		short total_len = (short)(triggeringParam[0]&0xFF);
		
		while( off < total_len )
		{		
			tag = triggeringParam[off++];			
			len = triggeringParam[off++];
			
			if( len == (byte) 0x81 )
			{
				len = (short)(triggeringParam[off++] & 0xFF);
			}				
			else if( len == (byte) 0x82 )
			{
				len = Util.getShort(triggeringParam, off++);
				off++;
			}
			
			if( tag == (byte) 0x85)	
			{	
				short temp_len = triggeringParam[off++];
				off += temp_len;			
				//get the key version and key id
				off++;
				return Util.getShort(triggeringParam, off);				
			}
			
			else
			{
				off += len;
			}			
		}
		return 0;    	

    }
    

    
}
