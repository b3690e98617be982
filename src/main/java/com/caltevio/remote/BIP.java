package com.caltevio.remote;

import com.caltevio.uicc.ext.RemoteUtil;

import uicc.toolkit.ProactiveHandler;
import uicc.toolkit.ProactiveHandlerSystem;
import uicc.toolkit.ProactiveResponseHandler;
import uicc.toolkit.ProactiveResponseHandlerSystem;
import uicc.toolkit.ToolkitConstants;

/**
 * Bearer Independent Protocol (BIP) proactive commands.
 *
 */
// send all proactive commands
// open channel, close channel, send data, recv data, get channel status and timer management.
public class BIP {

    private short data_length_received = 0;

    // default bearer description
    private static final byte[] bearer_description = {0x02, 0x02, 0x04, 0x03, 0x05, 0x1F, 0x02};
    // buffer size: 0x058E bytes
    private static final byte[] buffersize = {0x05, (byte) 0x8E};

    // empty alpha identifier
    private static final byte[] pAlpha = {(byte) 0x05, (byte) 0x00};

    // check if timer service is supported in terminal profile
    protected boolean timer_supported_in_tp;

    public short get_data_length(){
        return data_length_received;
    }

    /**
     * This method sends proactive command Open Channel
     * @param tlv_list
     * @param offset
     * @param length
     * @return bip_id, channel identifier
     */
    public byte send_pro_open_channel(byte[] tlv_list, short offset, short length){
        byte channel_id=0;
        byte qulifier=0x01;
        try{
            ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
            pro_hdr.init((byte)0x40, qulifier, (byte)0x82);
            
            pro_hdr.appendArray(pAlpha, (short)0, (short)pAlpha.length);
            
            // 0x35 is bearer description type
            if(RemoteUtil.getTLVOffset((byte)0x35, tlv_list, offset, length) == -1)
                pro_hdr.appendTLV((byte)0xB5, bearer_description, (short)0, (short)bearer_description.length);
            
            // 0x39 is buffer size type 
            if(RemoteUtil.getTLVOffset((byte)0x39, tlv_list, offset, length) == -1)
                pro_hdr.appendTLV((byte)0xB9, buffersize, (short)0, (short)buffersize.length);
            
            pro_hdr.appendArray(tlv_list, offset, length);
            
            if(pro_hdr.send()>((byte)0x10)){
                return 0x00;
            }
            
            ProactiveResponseHandler rsp_hdr =ProactiveResponseHandlerSystem.getTheHandler();
            // channel status
            rsp_hdr.findTLV((byte)0x38, (byte)1);
            // the low nibble of the channel status is the channel identifier
            channel_id =(byte)(rsp_hdr.getValueByte((short)0)&(byte)0x0F);    
        
        }catch(Exception e){
            return 0x00;
        }
     return channel_id;
    }
    
    /**
     * This method sends proactive command Close Channel
     * @param channel_id
     * @return true or false
     */
    public boolean send_pro_close_channel(byte channel_id){
        try{
            ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
            pro_hdr.init((byte)0x41, (byte)0x00, (byte)(((byte)0x20)|channel_id));
            
            pro_hdr.appendArray(pAlpha, (short)0, (short)pAlpha.length);
            
            if(pro_hdr.send() == 0)
                return true;
            else return false;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * This method sends proactive command Receive Data
     * @param channel_id
     * @param rx_buffer
     * @param offset
     * @param request_size
     * @return length
     */
    public short send_pro_recv_data(byte channel_id, byte[] rx_buffer, short offset, short request_size){
        short length=0;
        try{
            ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
            pro_hdr.init((byte)0x42, (byte)0x00, (byte)(((byte)0x20)|channel_id));
            
            pro_hdr.appendArray(pAlpha, (short)0, (short)pAlpha.length); //TAG_ALPHA_ID
            pro_hdr.appendTLV((byte)0x37, (byte)request_size);

            if(pro_hdr.send() != 0)
                return 0;

            ProactiveResponseHandler rsp_hdr =ProactiveResponseHandlerSystem.getTheHandler();
            rsp_hdr.findAndCopyValue((byte)0x36, rx_buffer, offset);//TAG_CHANNEL_DATA
            rsp_hdr.findTLV((byte)0x36, (byte)1);//TAG_CHANNEL_DATA
            data_length_received=rsp_hdr.getValueLength();
            rsp_hdr.findTLV((byte)0x37, (byte)1);//TAG_CHANNEL_DATA_LENGTH
            length=(short)rsp_hdr.getValueByte((short)0);
            
            return length;
        }catch(Exception e){
            return 0;
        }
    }
    
    /**
     * This method sends proactive command SendData
     * @param channel_id
     * @param tx_buffer
     * @param offset
     * @param length
     * @return true or false
     */
    public boolean send_pro_send_data(byte channel_id, byte[] tx_buffer, short offset, short length){
        byte qulifier=0x01;
        try{
            ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
            pro_hdr.init((byte)0x43, qulifier, (byte)(((byte)0x20)|channel_id));

            pro_hdr.appendArray(pAlpha, (short)0, (short)pAlpha.length); //TAG_ALPHA_ID
            pro_hdr.appendTLV((byte)0x36, tx_buffer, offset, length);

            if(pro_hdr.send() == 0)
                return true;
            else return false;
        }catch(Exception e){
            return false;
        }        
    }
    
    /**
     * This method sends proactive command Get Channel Status
     * @return status, channel status.
     */
    public boolean send_pro_get_channel_status(){
        try{
            ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
            pro_hdr.init((byte)0x44, (byte)0x00, (byte)0x82);
           
            pro_hdr.appendArray(pAlpha, (short)0, (short)pAlpha.length);
            
            if(pro_hdr.send()!= 0){
                return false;
            }
            
            ProactiveResponseHandler rsp_hdr =ProactiveResponseHandlerSystem.getTheHandler();
            return rsp_hdr.findTLV((byte)0x38, (byte)1) != ToolkitConstants.TLV_NOT_FOUND;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * This method sends proactive command TimerManagement
     * @param start_or_stop
     * @param timer_value
     * @param timer_id
     * @return true or false
     */
    public boolean send_pro_timer_management(boolean start_or_stop, short timer_value, byte timer_id){
        byte qulifier = (byte)(start_or_stop? (byte)0x00: (byte)0x01);
        
        // if timer service is not supported in TP, return true
        if(timer_supported_in_tp == false)
            return true;

        try{
            ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
            pro_hdr.init((byte)0x27, qulifier, (byte)0x82);
            
            pro_hdr.appendTLV((byte)0xA4, timer_id);
            
            if(start_or_stop == true)
            // timer value
            pro_hdr.appendTLV((byte)0xA5, (byte)0x00, timer_value);
            
            if(pro_hdr.send() == 0)
                return true;
            else return false;
        }catch(Exception e){
            return false;
        }
    }

    public static byte bip_tcpip= (byte)0;

}
