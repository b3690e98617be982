/*
 * Moves data over a bearer-independent channel with proactive commands: receive issues repeated
 * RECEIVE DATA commands, and send splits data into SEND DATA commands. init must run before
 * receive, because receive reads transVar, whose slot 0 holds the pending count the terminal last
 * reported.
 */
package com.caltevio.remote.tls;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;

import sim.toolkit.ProactiveHandler;
import sim.toolkit.ProactiveResponseHandler;

public class Bip
{
    public static final short TRANSVAR_SIZE = (short) 3;
    public static final short TRANSVAR_OFFSET_REMAIN_RX = (short) 0;
    public static final short TRANSVAR_OFFSET_TOTAL_RECV_LEN = (short) 1;
    
    public static byte[] transVar = null;

    private static final short SEND_DATA_MAX_LEN = (short) 220;
    
    public Bip()
    {	
    }
    
    public void init()
    {
    	if(transVar == null)
    	{
    		transVar = JCSystem.makeTransientByteArray((short) TRANSVAR_SIZE, JCSystem.CLEAR_ON_RESET);      		
			NativeMethods.setJCREentry(transVar, false);
    	}
    }
    
    /**
     * 根据通道号和数据缓冲区，最多接收frameLen数据.
     * 若接收缓冲区中没有剩余数据，则抛出BipException
     * @param channel 通道号
     * @param buf
     * @param frameLen 最多接收长度
     * @return 接收后的偏移
     */
    public short receive(byte channel, byte[] buf, short offset, short frameLen, boolean blocking)
    {
        ProactiveHandler pro = null;
        ProactiveResponseHandler res = null;
        short len = frameLen;
        short unit = -1;
        short l, r;
        byte cmd_res = -1;
        
		// A zero pending count means the last reply left nothing to read, so the call fails with
		// reason 1.
		if (transVar[TRANSVAR_OFFSET_REMAIN_RX] == 0) {
			BipException.throwIt((short) 1);
		}
		
		// The channel number is ORed with the 0x20 channel prefix to form the destination device
		// identity.
		channel |= TLVConstants.DEVICE_IDENTIES__CHANNEL_PREFIX;
        pro = ProactiveHandler.getTheHandler();
		
		// The requested length goes in one byte, so at most 255 is asked per command. For example,
		// a frameLen of 300 asks for 255 first.
		unit = frameLen < 255 ? frameLen : 255;
        r = -1;
        do {
			// 组接收数据命令 (RECEIVE DATA, 通道数据长度)
			pro.init((byte) 0x42,
					(byte) 0, channel);
			pro.appendTLV((byte) 0x37, (byte) unit);

			cmd_res = pro.send();
			// Results above 7 end the call: 0x10 and 0x3A are rethrown with that reason, and any
			// other such result returns the offset reached so far.
			if (cmd_res > 7) {
				switch (cmd_res) {
				case 0x10:
					BipException.throwIt((short) 0x10);
					break;
				case 0x3A:
					BipException.throwIt((short) 0x3A);
					break;
				default:
					break;
				}
				return offset;
			}

			res = ProactiveResponseHandler.getTheHandler();
			// 先取出接收到的数据 (通道数据)
			res.findTLV((byte) 0x36, (byte) 1);

			l = res.getValueLength();
			len -= l;
			res.copyChannelData(buf, offset, l);
			offset += l;

			// 获取未读数据长度 (通道数据长度)
			res.findTLV((byte) 0x37, (byte) 1);
			r = (short) (res.getValueByte((short) 0) & 0xff);
			// The next request is the smaller of what the caller still wants and what is pending.
			// Continuing the example, 255 bytes read with 100 pending leaves len at 45, so 45 is
			// asked next.
			unit = (short)(len < r ? len : r);
			transVar[TRANSVAR_OFFSET_REMAIN_RX] = (byte)r;
		} while (!((len == 0) || (r == 0) || !blocking));
		return offset;
    }
    
    /**
     * 根据通道号发送数据，每条命令最多发送220字节.
     * @param channel 通道号
     * @param buf
     * @return 发送后的偏移
     */
    public short send(byte channel, byte[] buf, short offset, short len) throws BipException
    {
        ProactiveHandler pro = null;
        short l = 0;
        byte cmd_res = -1;

        if (len == 0)
        	return offset;
       
        try
        {
        	pro = ProactiveHandler.getTheHandler();
            short tempOff = (short)(offset + len);
            channel |= TLVConstants.DEVICE_IDENTIES__CHANNEL_PREFIX;

            do
            {
            	// Data goes in chunks of at most 220 bytes, so 500 bytes are sent as 220, 220 and
            	// 60.
            	if((tempOff - offset) > SEND_DATA_MAX_LEN)
                {
                    l = SEND_DATA_MAX_LEN;
                }
                else
                {
                    l = (short)(tempOff - offset);
                }
                
                // SEND DATA: 满帧存入发送缓冲区，否则立即发送
            	if(SEND_DATA_MAX_LEN == l) {
                	pro.init((byte) 0x43, (byte) 0, channel);
                } else {                	
                	pro.init((byte) 0x43, (byte) 1, channel);
                }
                
                pro.appendTLV((byte) 0x36, buf, offset, l);
                cmd_res = pro.send();
                // Results 0x10 and 0x3A both throw reason 0x3A, and any other nonzero result
                // returns the offset of the unsent chunk.
                switch (cmd_res) {
				case 0x00:
					break;
				case 0x10:
				case 0x3A:
					BipException.throwIt((short) 0x3A);
				default:
					return offset;
		
				}
                
                offset += l;
            } while (offset < tempOff);
        }
        catch(BipException e)
        {
            BipException.throwIt(e.getReason());
        }
        return offset;
    }
}
