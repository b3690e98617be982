/*
 * Wraps the CAT_TP base class, passing channel opening, link setup and timeout handling straight
 * to it; both buffers are handed over once, at construction.
 */
package com.caltevio.remote;

public class RemoteAPDUManager extends CAT_TP {

    RemoteAPDUManager(byte[] sdu_buffer, byte[] pdr_buffer) {
        super(sdu_buffer, pdr_buffer);
    }

    public void request_channel_opening(byte[] buffer, short buf_off, short buf_len) {
        if (super.open_channel(buffer, buf_off, buf_len) != 0)
            return;
    }

    public void request_link_establishment(boolean isActiveRequest, short server_port,
                                           short max_pdu_size, short max_sdu_size) {
        // A nonzero result from request_open ends the method early, and no status is passed back
        // to the caller.
        if (super.request_open(isActiveRequest, server_port, max_pdu_size, max_sdu_size) != 0)
            return;
    }

    public void process_timeout() {
        super.process_timeout();
    }
}
