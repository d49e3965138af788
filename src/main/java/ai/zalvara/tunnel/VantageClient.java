/*
 * Asks a local endpoint over plain HTTP/1.1 for a sealed statement and accepts it only if it
 * echoes a fresh nonce. fetchAnswer makes a random nonce, and httpGet sends it in a GET and reads
 * the reply through readAnswer under one deadline. extractBody takes the body using chunked
 * framing, Content-Length, or end of stream. SignedEnvelope.openEnvelope with the lazily loaded
 * key then yields JSON, whose kind, n, src and ours fields are checked. Failures in the request,
 * body framing, envelope opening and JSON parsing all yield null. Responses are capped at 16384
 * bytes.
 */
package ai.zalvara.tunnel;

import android.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.List;

import org.json.JSONObject;

// Запрос к локальной точке: разбираем HTTP-тело, вскрываем его ключом
// и проверяем, что ответ именно на наш nonce.
public abstract class VantageClient {
    public static final byte[] headerEnd = "\r\n\r\n".getBytes(Charsets.UTF_8);
    public static final byte[] lineEnd = "\r\n".getBytes(Charsets.UTF_8);
    /**
     * Built on first use by DeviceInfoSource(3) and reused for every later call.
     */
    public static final Lazy keyProvider = LazyKt.lazy(new DeviceInfoSource(3));

    public static VantageAnswer fetchAnswer(int localPort, int timeoutMs, String host) {
        // 16 random bytes give each request its own nonce, encoded as text for the query string.
        byte[] rand = new byte[16];
        new SecureRandom().nextBytes(rand);
        String nonce = Base64Utils.absentCodec.encode(rand, 0, rand.length);
        byte[] httpData;
        try {
            httpData = httpGet(localPort, timeoutMs, host, nonce);
        } catch (Throwable th) {
            // Only the exception's class name is logged.
            Log.d("Vantage", "no answer (" + th.getClass().getSimpleName() + ")");
            return null;
        }
        byte[] key = (byte[]) keyProvider.getValue();
        Intrinsics.checkNotNullParameter(key, "key");
        // true lets the body run to the end of the data, since the connection is already finished
        // by this point.
        byte[] body = extractBody(httpData, true);
        if (body == null) {
            return null; // усечён / сломан — «ответа нет»
        }
        Object failureOrNull;
        try {
            failureOrNull = SignedEnvelope.openEnvelope(body, key);
        } catch (Throwable th) {
            failureOrNull = ResultKt.createFailure(th);
        }
        if (failureOrNull instanceof Result.Failure) {
            failureOrNull = null;
        }
        String str = (String) failureOrNull;
        if (str == null) {
            return null;
        }
        Object parsed;
        try {
            parsed = new JSONObject(str);
        } catch (Throwable th2) {
            parsed = ResultKt.createFailure(th2);
        }
        if (parsed instanceof Result.Failure) {
            parsed = null;
        }
        JSONObject data = (JSONObject) parsed;
        if (data == null) {
            return null;
        }
        // Ответ должен быть именно на наш nonce — чужой или повторённый не считаем.
        if (!Intrinsics.areEqual(data.optString("kind"), "vantage") || !Intrinsics.areEqual(data.optString("n"), nonce)) {
            return null;
        }
        String optString = data.optString("src");
        Intrinsics.checkNotNull(optString);
        // src must be non-blank and ours must be present; optBoolean yields false only when the
        // value is not boolean-like.
        if (StringsKt.isBlank(optString) || !data.has("ours")) {
            return null;
        }
        return new VantageAnswer(optString, data.optBoolean("ours", false));
    }

    /**
     * Returns the body, or null when the header end is not found or the framing is incomplete or
     * invalid. readAnswer calls it with z false to tell whether the reply is complete; fetchAnswer
     * calls it with z true, which also accepts a body with no length header.
     */
    public static byte[] extractBody(byte[] bArr, boolean z) {
        byte[] bArr2 = headerEnd;
        int iIndexOfBytes = indexOfBytes(0, bArr, bArr2);
        if (iIndexOfBytes < 0) {
            return null;
        }
        // Index of the first body byte, just past the blank line.
        int length = bArr2.length + iIndexOfBytes;
        String str = new String(bArr, 0, iIndexOfBytes, Charsets.UTF_8);
        String strFindHeader = findHeader(str, "transfer-encoding");
        if (strFindHeader != null && StringsKt.contains(strFindHeader, "chunked", true)) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while (true) {
                byte[] bArr3 = lineEnd;
                int iIndexOfBytes2 = indexOfBytes(length, bArr, bArr3);
                if (iIndexOfBytes2 < 0) {
                    return null;
                }
                String sizeLine = new String(bArr, length, iIndexOfBytes2 - length, Charsets.UTF_8);
                // Chunk extensions after ';' are dropped and the size is read as hex. For example,
                // "1a;x=y" gives 26.
                Integer numParseIntRadix = StringsKt.toIntOrNull(StringsKt.trim(StringsKt.substringBefore(sizeLine, ';', sizeLine)).toString(), 16);
                if (numParseIntRadix == null) {
                    return null;
                }
                int iIntValue = numParseIntRadix.intValue();
                // Rejects negative sizes and any chunk that would push the total past 16384 bytes.
                if (iIntValue < 0 || byteArrayOutputStream.size() + iIntValue > 16384) {
                    return null;
                }
                // A zero-size chunk ends the body; trailers and the final CRLF are not read.
                if (iIntValue == 0) {
                    return byteArrayOutputStream.toByteArray();
                }
                int length2 = iIndexOfBytes2 + bArr3.length;
                // The chunk data plus its CRLF must already be present, otherwise null lets
                // readAnswer keep reading. The CRLF itself is skipped without checking its bytes.
                // For example, "5\r\nhello\r\n0\r\n\r\n" gives "hello".
                if (bArr.length < length2 + iIntValue + bArr3.length) {
                    return null;
                }
                byteArrayOutputStream.write(bArr, length2, iIntValue);
                length = length2 + iIntValue + bArr3.length;
            }
        } else {
            String strFindHeader2 = findHeader(str, "content-length");
            Integer numValueOf = strFindHeader2 != null ? StringsKt.toIntOrNull(StringsKt.trim(strFindHeader2).toString()) : null;
            if (numValueOf != null) {
                // For example, Content-Length 10 with only 6 body bytes received gives null until
                // more data arrives.
                if (numValueOf.intValue() < 0 || numValueOf.intValue() > 16384 || bArr.length - length < numValueOf.intValue()) {
                    return null;
                }
                return ArraysKt.copyOfRange(bArr, length, numValueOf.intValue() + length);
            }
            // Without a length header the end is unknown, so readAnswer waits for the end of the
            // stream.
            if (!z) {
                return null;
            }
            return ArraysKt.copyOfRange(bArr, length, bArr.length);
        }
    }

    /**
     * The Host header is fixed and Connection: close makes the server end the stream, which
     * readAnswer uses as a stop signal. The host name is resolved with InetAddress before
     * connecting.
     */
    public static byte[] httpGet(int port, int timeoutMs, String host, String nonce) throws IOException {
        byte[] bytes = ViewFactory.joinThreeStrings("GET /v1/vantage?n=", nonce, " HTTP/1.1\r\nHost: vantage\r\nConnection: close\r\n\r\n").getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        Socket socket = new Socket();
        byte[] answer;
        try {
            // The deadline is set before connect, so timeoutMs bounds connect plus the whole read, not
            // each step. For example, 3000 ms gives 3,000,000,000 ns.
            long jNanoTime = System.nanoTime() + (((long) timeoutMs) * 1000000);
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeoutMs);
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(bytes);
            outputStream.flush();
            InputStream inputStream = socket.getInputStream();
            Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
            answer = readAnswer(inputStream, socket, jNanoTime);
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                // Closes the socket, attaching any close error to the original one, then rethrows.
                CloseableKt.closeFinally(socket, th);
                throw th2;
            }
        }
        // On success the socket is closed after readAnswer has already closed its input stream.
        socket.close();
        return answer;
    }

    /**
     * Returns the value of the first header whose name matches without regard to case; the value
     * is not trimmed, so callers trim it. Lines with no colon, or a colon at the start, are
     * skipped.
     */
    public static String findHeader(String headers, String name) {
        for (String line : (List<String>) StringsKt.split(headers, new String[]{"\r\n"}, false, 0)) {
            int iIndexOf = StringsKt.indexOf(line, ':', 0, false);
            if (iIndexOf > 0) {
                String strSubstring = line.substring(0, iIndexOf);
                Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
                if (StringsKt.equals(StringsKt.trim(strSubstring).toString(), name, true)) {
                    String strSubstring2 = line.substring(iIndexOf + 1);
                    Intrinsics.checkNotNullExpressionValue(strSubstring2, "substring(...)");
                    return strSubstring2;
                }
            }
        }
        return null;
    }

    /**
     * Plain forward search for needle bArr2 in bArr, starting at index i. It returns -1 when the
     * needle cannot fit, for example when searching for 4 bytes from index 3 of a 6-byte array.
     */
    public static int indexOfBytes(int i, byte[] bArr, byte[] bArr2) {
        int iLength = bArr2.length;
        int length = bArr.length - iLength;
        if (i > length) {
            return -1;
        }
        loop0: while (true) {
            for (int i2 = 0; i2 < iLength; i2++) {
                if (bArr[i + i2] != bArr2[i2]) {
                    if (i == length) {
                        return -1;
                    }
                    i++;
                    continue loop0;
                }
            }
            break loop0;
        }
        return i;
    }

    /**
     * Reads until extractBody sees a complete body, the stream ends, the deadline passes or 16384
     * bytes are exceeded. Before each read the socket timeout is set to the time left, so the
     * deadline covers the whole exchange. For example, with 500 ms left the timeout is 500, and
     * after a 300 ms read the next one is 200.
     */
    public static byte[] readAnswer(InputStream inputStream, Socket socket, long j) throws IOException {
        byte[] answer;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] bArr = new byte[4096];
            while (true) {
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
                if (extractBody(byteArray, false) != null) {
                    break;
                }
                long jNanoTime = (j - System.nanoTime()) / 1000000;
                // Stopping at zero also avoids setSoTimeout(0), which would mean no timeout at
                // all.
                if (jNanoTime <= 0) {
                    throw new SocketTimeoutException("vantage deadline");
                }
                // Clamped so the cast to int cannot overflow.
                if (jNanoTime > 2147483647L) {
                    jNanoTime = 2147483647L;
                }
                socket.setSoTimeout((int) jNanoTime);
                int i = inputStream.read(bArr);
                // End of stream returns what was read; fetchAnswer then decides whether it holds a
                // body.
                if (i < 0) {
                    break;
                }
                byteArrayOutputStream.write(bArr, 0, i);
                // Checked after every write, so the buffer cannot grow past 16384 bytes plus one
                // read of 4096.
                if (byteArrayOutputStream.size() > 16384) {
                    throw new IllegalStateException("vantage answer is implausibly large");
                }
            }
            answer = byteArrayOutputStream.toByteArray();
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(inputStream, th);
                throw th2;
            }
        }
        inputStream.close();
        return answer;
    }
}
