/*
 * Serves one client's WebSocket connection after the upgrade. A daemon thread started by start()
 * runs readLoop, which parses each client frame header and mask key, and readPayload unmasks the
 * payload into a text or binary buffer until a frame with FIN set completes a message. Completed
 * text messages are commands that fetch a camera JPEG, report server state, or attach and detach
 * this object as an audio sample sink; close and ping frames are echoed back. Replies and audio
 * samples share sendMessage and writeFrame, which are synchronized so the reader thread and the
 * sampler callback never interleave frames.
 */
package de.zalriza.android.fritzappcam.webserver;

import de.zalriza.android.fritzappcam.CameraAppComponents;
import de.zalriza.android.fritzappcam.audio.AudioSampler;
import de.zalriza.fundamentals.logger.Logger;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class WebSocketHandler implements AudioSampler.SampleSink {
    private CameraAppComponents context;
    private final String tag = "WebSocketHandler";
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private String sessionId;
    private LoginManager sessionStore;
    /**
     * Checked by readLoop before each frame; set by stop() and by readFully when the stream ends.
     */
    private boolean stopped;
    /**
     * True while this object is registered with audioManager as a sample sink; it keeps the sink
     * from being added twice or removed when it was never added.
     */
    private boolean audioActive;
    private WebServer server;
    private Thread workerThread;
    /**
     * Replies and audio get separate header objects because onSamples runs on another thread, and
     * each setHeader overwrites the whole array just before its send.
     */
    private FrameHeader replyHeader = new FrameHeader();
    private FrameHeader audioHeader = new FrameHeader();
    /**
     * Messages longer than this are split across frames, so each frame stays within the 16-bit
     * extended length form.
     */
    private final int chunkSize = 32 * 1024;
    /**
     * Payload is read in pieces of at most this many bytes, and frame headers need at most 6 of
     * them.
     */
    private final int bufferSize = 16;
    /**
     * Upper bound on the bytes buffered for one message across all its continuation frames.
     */
    private final int maxMessageSize = 64 * 1024;
    private byte[] readBuffer = new byte[bufferSize];
    private AudioSampler audioManager;
    private boolean audioEnabled = true;

    /**
     * Only affects later START_AUDIO and STOP_AUDIO commands; a sink that is already registered
     * stays registered.
     */
    public void setAudioEnabled(boolean f) {
        audioEnabled = f;
    }

    public boolean isAudioActive() {
        return audioActive;
    }

    /**
     * Six-byte application header (capabilities, kind, four info bytes) sent ahead of the payload
     * inside the first frame and counted in its length.
     */
    private class FrameHeader {
        public FrameHeader() {
        }

        public byte[] bytes = new byte[6];

        public int getLength() {
            return bytes.length;
        }

        public byte[] getBytes() {
            return bytes;
        }

        /**
         * A null infoHeader yields four zero bytes; otherwise infoHeader needs at least four
         * bytes.
         */
        public void setHeader(byte capabilities, byte kind, byte[] infoHeader) {
            bytes[0] = capabilities;
            bytes[1] = kind;
            for (int i = 0; i < 4; ++i) {
                bytes[i + 2] = infoHeader == null ? 0 : infoHeader[i];
            }
        }
    }

    /**
     * writeFrame maps these to wire opcodes; FrameOpNop writes 0, the continuation opcode used for
     * every frame after the first.
     */
    private enum OpCode {
        FrameOpNop,
        FrameOpText,
        FrameOpBinary,
        FrameOpClose,
        FrameOpPing,
        FrameOpPong
    }

    private enum FrameKind {
        FrameContinue,
        FrameFinal
    }

    public WebSocketHandler(Socket socket, String sessionId, WebServer server, LoginManager sessionStore, CameraAppComponents context) {
        this.context = context;
        this.socket = socket;
        this.sessionId = sessionId;
        this.sessionStore = sessionStore;
        this.server = server;
        this.audioManager = context.getAudioSampler();
    }

    /**
     * The reader runs on a daemon thread, so an open connection does not keep the process alive.
     */
    public synchronized void start() {
        Logger.debug(tag, "WebSocket thread starting");

        stopped = false;
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        });
        workerThread.setDaemon(true);
        workerThread.start();
    }

    public void stop() {
        stopped = true;
        if (socket != null) {
            synchronized (socket) {
                if (!socket.isClosed()) {
                    // Defer some time before closing the socket!
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendShutdownNotice();
                            try {
                                Thread.sleep(100);
                                socket.close();
                                // These are cleared only after the close, so readPayload returns
                                // early once sessionStore is null and GET_STATE only logs once
                                // server is null.
                                server = null;
                                sessionStore = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    server = null;
                    sessionStore = null;
                }

                // Detaching here keeps onSamples from writing to a socket that is being closed.
                if (audioActive)
                    audioManager.removeSampleSink(this);

                audioActive = false;
            }
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    private boolean textMode;

    public void readLoop() {
        boolean last;
        int frameLen = 0;

        try {
            // Reads wake every 10 seconds, but readFully retries on timeout, so an idle client
            // does not end the connection.
            socket.setSoTimeout(10000); // read with 10sec timeout
            socket.setTcpNoDelay(true);
            // 0x18 sets the low-delay (0x10) and throughput (0x08) TOS bits.
            socket.setTrafficClass(0x18);
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException e) {
            Logger.warning(tag, "problem occurred while dispatching a WebSocket packet, reason: " + e.getMessage());
            return;
        }

        // Each pass starts with the 2-byte base header. Example: 0x81 0x85 gives FIN set, opcode 1
        // (text) and length 5, followed by a 4-byte mask key.
        while (!stopped && readFully(readBuffer, 2)) {
            // FIN bit
            last = (readBuffer[0] & ~0x7f) == (byte) 0x80;
            byte opCode = (byte) (readBuffer[0] & 0x0f);

            // Only text and binary frames change textMode; continuation and control frames keep
            // the mode of the last data frame, so a close or ping after binary data goes to
            // handleBinaryMessage.
            if (opCode == 1)
                textMode = true;
            else if (opCode == 2) {
                textMode = false;
            }

            // Values 0 to 125 are the payload length itself; 126 means a 16-bit length follows and
            // 127 a 64-bit one.
            frameLen = readBuffer[1] & 0x7f;
            if (frameLen > 125) {
                if (frameLen == 126) {
                    // extended 16 bit frame length, followed by the mask key
                    if (readFully(readBuffer, 6)) {
                        // Big-endian: bytes 0x01 0x2C give 1 * 256 + 44 = 300.
                        frameLen = (readBuffer[0] & 0xff) * 256 + (readBuffer[1] & 0xff);
                        maskKey[0] = readBuffer[2];
                        maskKey[1] = readBuffer[3];
                        maskKey[2] = readBuffer[4];
                        maskKey[3] = readBuffer[5];
                    } else
                        break;
                } else if (frameLen == 127) {
                    // client should not send messages longer than 64kB
                    Logger.warning(tag, "unsupported long frame length");
                    stop();
                    break;
                }
            } else if (readFully(readBuffer, 4)) {
                maskKey[0] = readBuffer[0];
                maskKey[1] = readBuffer[1];
                maskKey[2] = readBuffer[2];
                maskKey[3] = readBuffer[3];
            } else {
                break;
            }

            // only continuation, text, binary, ping, pong and close frames are handled
            if (opCode == 0 ||
                    opCode == 1 ||
                    opCode == 2 ||
                    opCode == 9 ||
                    opCode == 10 ||
                    opCode == 8) {
                readPayload(opCode, textMode, last, frameLen);
            }
        }
        Logger.debug(tag, "WebSocket thread stopped");
    }

    /**
     * Blocks until exactly len bytes are in buffer, returning false on end of stream or a read
     * error.
     */
    private boolean readFully(byte[] buffer, int len) {
        int n = 0, count;
        boolean ok = true;

        while (n < len) {
            try {
                // A read may return fewer bytes than asked for; n accumulates until len is
                // reached.
                count = input.read(buffer, n, len - n);
                if (count < 0) {
                    // connection probably gone
                    Logger.debug("WebSocketHandler", "the client seems to be gone, closing connection");
                    // End of stream detaches audio, closes the socket and sets stopped, which ends
                    // readLoop.
                    if (audioActive)
                        audioManager.removeSampleSink(this);

                    audioActive = false;

                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    stopped = true;
                    ok = false;
                    break;
                }
                n += count;
            } catch (SocketTimeoutException s) {
                continue;
            } catch (IOException e) {
                Logger.debug("WebSocketHandler", "could not read from socket: " + e.getMessage());
                // Other I/O errors return false without closing the socket or setting stopped.
                ok = false;
                break;
            }
        }
        return ok;
    }

    /**
     * Overwritten by readLoop for each frame before readPayload uses it.
     */
    private byte[] maskKey = new byte[4];
    private int maskIndex = 0;
    /**
     * textPayload and binaryPayload carry a message's parts across continuation frames until a
     * frame with FIN set.
     */
    private String textPayload = "";

    private ByteArrayOutputStream binaryPayload = new ByteArrayOutputStream();

    /**
     * Collects one frame's payload into textPayload or binaryPayload and dispatches when the frame
     * has FIN set. With no session, the socket is closed.
     */
    private void readPayload(byte opCode, boolean textMode, boolean last, long len) {
        byte b;

        // readLoop only passes 0 to 65535, so this guards other callers.
        if (len < 0) {
            Logger.error(tag, "got invalid frame length: " + len);
            return;
        }

        if (sessionStore == null)
            return;

        Session s = sessionStore.getSession(sessionId);

        if (s != null) {
            // Example: 60000 bytes buffered plus a 8000-byte frame makes 68000 > 65536, so both
            // buffers are discarded and the connection is stopped.
            long buffered = textMode ? textPayload.length() : binaryPayload.size();
            if (buffered + len > maxMessageSize) {
                // client should not send messages longer than 64kB
                Logger.warning(tag, "unsupported message length");
                binaryPayload.reset();
                textPayload = "";
                maskIndex = 0;
                stop();
                return;
            }

            // The buffered text is copied into a builder per frame and written back afterwards,
            // also on an early return, so bytes already read are kept.
            StringBuilder text = textMode ? new StringBuilder(textPayload) : null;
            int n = readBuffer.length;
            maskIndex = 0;
            while (len > 0) {
                // Takes up to 16 bytes at a time; a 40-byte payload is read as 16, 16 and 8.
                int m = (int) (len > n ? n : len);
                if (!readFully(readBuffer, m)) {
                    if (text != null)
                        textPayload = text.toString();
                    return;
                }
                len -= m;

                // unmask the payload
                for (int f = 0; f < m; ++f) {
                    // maskIndex starts at 0 in each frame, since each frame has its own mask key.
                    b = (byte) (readBuffer[f] ^ maskKey[(maskIndex % 4)]);

                    if (textMode)
                        text.append((char) (b & 0xff));
                    else
                        binaryPayload.write(b);
                    maskIndex++;
                }
            }
            if (text != null)
                textPayload = text.toString();

            // Buffers are cleared only after the message is handled, so partial messages survive
            // between frames.
            if (last) {
                if (textMode)
                    handleTextMessage(opCode, textPayload, s);
                else
                    handleBinaryMessage(opCode, binaryPayload.toByteArray());

                binaryPayload.reset();
                textPayload = "";
                maskIndex = 0;
            }
        } else {
            Logger.debug(tag, "user is no longer logged in, close the socket");
            stop();
        }
    }

    private void handleTextMessage(byte opCode, String msg, Session s) {
        // A close frame is echoed back as a close frame and ends the session. A final
        // continuation frame is handled as the text message it completes.
        if (opCode == 8) {
            // ISO_8859_1 reverses the byte-to-char mapping, so the echoed close payload equals the
            // received bytes.
            byte[] term = msg.getBytes(StandardCharsets.ISO_8859_1);
            sendMessage(null, term, term.length, OpCode.FrameOpClose);
            stop();
        } else if (opCode == 9) {
            byte[] pong = msg.getBytes(StandardCharsets.ISO_8859_1);
            sendMessage(null, pong, pong.length, OpCode.FrameOpPong);
        } else {
            // Commands are matched case-insensitively; other text, including pong payloads in text
            // mode, gets no reply.
            if (msg.equalsIgnoreCase("CLOSE")) {
                stop();
            } else if (msg.equalsIgnoreCase("GET_IMAGE")) {
                s.setStreaming(true);
                // The kind byte tells an image reply (80) from a header-only reply (85) sent when
                // the camera has no frame.
                byte[] jpeg = context.getCamera().getFrame();
                if (jpeg != null && jpeg.length > 0) {
                    replyHeader.setHeader((byte) 20, (byte) 80, null);
                    sendMessage(replyHeader, jpeg, jpeg.length, OpCode.FrameOpBinary);
                } else {
                    replyHeader.setHeader((byte) 20, (byte) 85, null);
                    sendMessage(replyHeader, null, 0, OpCode.FrameOpBinary);
                }
            } else if (msg.equalsIgnoreCase("START_AUDIO")) {
                Logger.debug(tag, "got text msg: " + msg);

                if (audioEnabled) {
                    // audioActive keeps a repeated START_AUDIO from registering the sink twice.
                    if (!audioActive) {
                        audioManager.addSampleSink(this);
                        audioActive = true;
                    }
                } else {
                    Logger.debug(tag, "* audio transmission is disabled");

                    // With audio transmission disabled, this header-only frame is the whole reply
                    // to the command.
                    replyHeader.setHeader((byte) 10, (byte) 70, null);
                    sendMessage(replyHeader, null, 0, OpCode.FrameOpBinary);
                }
            } else if (msg.equalsIgnoreCase("STOP_AUDIO")) {
                Logger.debug(tag, "got text msg: " + msg);

                if (audioEnabled) {
                    if (audioActive)
                        audioManager.removeSampleSink(this);
                    audioActive = false;
                } else {
                    Logger.debug(tag, "* audio transmission is disabled");

                    replyHeader.setHeader((byte) 10, (byte) 70, null);
                    sendMessage(replyHeader, null, 0, OpCode.FrameOpBinary);
                }
            } else if (msg.equalsIgnoreCase("GET_STATE")) {
                // server is cleared by stop(), so GET_STATE after shutdown only logs.
                if (server != null) {
                    // renew the session
                    s.renew();

                    // deliver updated state
                    byte[] state = server.getState().getBytes();
                    replyHeader.setHeader((byte) 25, (byte) 80, null);
                    sendMessage(replyHeader, state, state.length, OpCode.FrameOpBinary);
                } else {
                    Logger.warning(tag, "web server is not available, cannot deliver app state!");
                }
            }
        }
    }

    /**
     * Control frames are echoed as in handleTextMessage; continuation, binary and pong payloads
     * only get logged.
     */
    private void handleBinaryMessage(byte opCode, byte[] payload) {
        Logger.debug(tag, "got bin msg, op code: " + opCode);

        if (opCode == 8) {
            sendMessage(null, payload, payload.length, OpCode.FrameOpClose);
            stop();
        } else if (opCode == 9) {
            sendMessage(null, payload, payload.length, OpCode.FrameOpPong);
        } else {
            if (payload.length == 0) {
                Logger.debug(tag, "got zero length frame, life-sign?");
            } else {
                Logger.warning(tag, "unexpected binary messages type received, op:" + opCode);
            }
        }
        // Also resetting here clears binary state when this is reached from readPayload, which
        // resets again afterwards.
        binaryPayload.reset();
        maskIndex = 0;
    }

    /**
     * Builds a close payload whose first two bytes are the big-endian status code, followed by the
     * reason text; the two leading characters are overwritten by those bytes.
     */
    private void sendShutdownNotice() {
        String msg = "" +
                /* 2byte reason code */
                "__Server Shutdown";

        byte[] bytes = msg.getBytes();
        bytes[0] = 0x03; // status code
        bytes[1] = (byte) 0xE9; // status code
        sendMessage(null, bytes, bytes.length, OpCode.FrameOpClose);
    }

    /**
     * Example: len 80000 gives a first frame of 32768 bytes with header and opcode, one
     * continuation of 32768 at offset 32768, then a final frame of 14464 at offset 65536 with FIN
     * set.
     */
    private synchronized boolean sendMessage(FrameHeader header, byte[] payload, int len, OpCode opCode) {
        boolean status = true;
        int n, c = 0;
        // A message of exactly 32768 bytes still goes in one frame; only the first frame carries
        // the application header.
        if (len > chunkSize) {
            // split message in chunks
            n = chunkSize;
            if (!writeFrame(header, payload, n, 0, FrameKind.FrameContinue, opCode)) {
                status = false;
            } else {
                c = n;
                // The loop stops while more than zero but at most chunkSize bytes remain, so the
                // final frame is never empty.
                while (c < (len - chunkSize)) {
                    if (!writeFrame(null, payload, chunkSize, c, FrameKind.FrameContinue, OpCode.FrameOpNop)) {
                        status = false;
                        break;
                    }
                    c += chunkSize;
                }
                if (status) {
                    if (!writeFrame(null, payload, len - c, c, FrameKind.FrameFinal, OpCode.FrameOpNop))
                        status = false;
                }
            }
        } else {
            if (!writeFrame(header, payload, len, 0, FrameKind.FrameFinal, opCode))
                status = false;
        }
        return status;
    }

    ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();

    /**
     * Writes one unmasked server frame: base header with FIN and opcode, length field, application
     * header, then payload; header bytes count in the length.
     */
    private synchronized boolean writeFrame(FrameHeader header, byte[] payload, int len, int offset, FrameKind kind, OpCode opCode) {
        int headerLen = (header != null ? header.getLength() : 0);
        int totalLen = len + headerLen;
        int littleEnd, bigEnd;

        byte opByte = 0;
        switch (kind) {
            case FrameContinue:
                opByte = 0;
                break;
            case FrameFinal:
                opByte = (byte) 0x80;
                break;
        }

        switch (opCode) {
            case FrameOpNop:
                break;
            case FrameOpText:
                opByte = (byte) (opByte | 0x01);
                break;
            case FrameOpBinary:
                opByte = (byte) (opByte | 0x02);
                break;
            case FrameOpPing:
                opByte = (byte) (opByte | 0x09);
                break;
            case FrameOpPong:
                opByte = (byte) (opByte | 0x0a);
                break;
            case FrameOpClose:
                opByte = (byte) (opByte | 0x08);
                break;
        }

        try {
            frameBuffer.reset();
            frameBuffer.write(opByte & 0xff);
            // Example: totalLen 300 is written as 126, 1, 44 (300 = 1 * 256 + 44).
            if (totalLen < 126) {
                frameBuffer.write((byte) (totalLen & 0xff));
            } else {
                if (totalLen < 65537) {
                    bigEnd = totalLen / 256;
                    littleEnd = totalLen % 256;
                    frameBuffer.write((byte) 126);
                    frameBuffer.write((byte) (bigEnd & 0xff));
                    frameBuffer.write((byte) (littleEnd & 0xff));
                } else {
                    // do not support large frames!
                    Logger.warning(tag, "only ws chunks below 64k are supported!");
                    return false;
                }
            }
            // frameBuffer is shared and reset per call; the synchronized method keeps two threads
            // from mixing its bytes or the writes to output.
            output.write(frameBuffer.toByteArray());
            if (header != null)
                output.write(header.getBytes());
            if (len > 0)
                output.write(payload, offset, len);
            output.flush();
            return true;
        } catch (IOException e) {
            Logger.error(tag, "could not send out frame, reason (io): " + e.getMessage());
            return false;
        } catch (Exception e) {
            Logger.error(tag, "could not send out frame, reason: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onSamples(ByteArrayOutputStream data) {
        byte[] tmp = data.toByteArray();

        audioHeader.setHeader(
                (byte) 10,
                audioManager.isCompressed() ? (byte) 81 : (byte) 80,
                null);
        if (!sendMessage(audioHeader, tmp, tmp.length, OpCode.FrameOpBinary)) {
            audioManager.removeSampleSink(this);
            audioActive = false;
        }
    }
}
