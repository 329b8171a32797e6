// MD5 (RFC 1321) of a text's UTF-8 bytes as lower-case hex, as the app stores the web password
function md5(text) {
    var bytes = new TextEncoder().encode(text), length = ((bytes.length + 8) >> 6 << 4) + 16;
    var words = new Array(length).fill(0), shifts = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21];
    var h = [0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476], i;
    for (i = 0; i < bytes.length; i++) {
        words[i >> 2] |= bytes[i] << (i % 4 * 8);
    }
    words[bytes.length >> 2] |= 0x80 << (bytes.length % 4 * 8);
    words[length - 2] = bytes.length * 8;
    for (var block = 0; block < length; block += 16) {
        var a = h[0], b = h[1], c = h[2], d = h[3];
        for (i = 0; i < 64; i++) {
            var round = i >> 4, f, g;
            if (round == 0) { f = (b & c) | (~b & d); g = i; }
            else if (round == 1) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
            else if (round == 2) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
            else { f = c ^ (b | ~d); g = 7 * i % 16; }
            var sum = (a + f + (Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0) + words[block + g]) | 0;
            var shift = shifts[round * 4 + i % 4];
            a = d; d = c; c = b;
            b = (b + ((sum << shift) | (sum >>> (32 - shift)))) | 0;
        }
        h = [(h[0] + a) | 0, (h[1] + b) | 0, (h[2] + c) | 0, (h[3] + d) | 0];
    }
    var hex = "";
    for (i = 0; i < 16; i++) {
        hex += ((h[i >> 2] >>> (i % 4 * 8)) & 255).toString(16).padStart(2, "0");
    }
    return hex;
}
