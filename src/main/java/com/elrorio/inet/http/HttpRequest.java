/*
 * Builds an HTTP request on top of MimeMessage, holding the method, URL, ordered parameters,
 * cookies and proxy settings, and turning them into a request line, headers and an optional body.
 * A static initializer fills two string tables once per class load: stringTable supplies header
 * names and request text by index, and hexTable supplies the replacement text for each byte value
 * in urlEncode. Setters that change the URL or proxy host refresh the Host-style header, because
 * getRequestTarget depends on both. getRequestLine and getRequestData turn the parameter list into
 * a query string or body, and getMessage adds body-dependent and proxy-dependent headers before
 * delegating to the parent for the final bytes.
 */
package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.mime.MimeMessage;
import com.elrorio.inet.util.Base64;
import com.elrorio.inet.util.URLParser;
import com.elrorio.util.ByteBuffer;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * The HttpRequest class is a child of MimeMessage, and contains data
 * and methods for an HTTP request.
 *
 */

public class HttpRequest extends MimeMessage implements Serializable {
	private static final byte CR = 0x0D;
	private static final byte LF = 0x0A;
	/**
	 * Cookie name to value; a repeated name overwrites the earlier value, and as a Hashtable it
	 * rejects null names and values with a NullPointerException. The table's contents are turned
	 * into one header by addCookie.
	 */
	private Hashtable cookies = new Hashtable();
	/**
	 * Ordered list of HttpParameter objects; addParameter allows duplicate names, and the order
	 * here is the order used in the query string and the body.
	 */
	private Vector parameters = new Vector();
	/**
	 * Default method, read from stringTable at construction; the static initializer has already
	 * filled stringTable by then, so the entry is set.
	 */
	private String method = stringTable[2];
	/**
	 * Stored exactly as given; getRequestTarget and getRequestLine parse it again each time they
	 * need its parts.
	 */
	private String url;
	/**
	 * Only stored and returned; nothing else in this class reads it, so the caller that opens the
	 * connection must use it.
	 */
	private int proxyPort;
	/**
	 * Null means no proxy. When set, it changes the target URL (getRequestTarget), makes the
	 * request line carry the full URL instead of path and query, and makes getMessage add the
	 * proxy header set.
	 */
	private String proxyHost;
	/**
	 * Read by updateProxyAuthHeader only when getMessage runs with a proxy host; if it stays null,
	 * no proxy credentials header is added.
	 */
	private String proxyUsername;
	private String proxyPassword;
	/**
	 * Appended after stringTable[20] at the end of each request line; setHttpVersion replaces it
	 * without any check.
	 */
	private String httpVersion = stringTable[3];
	/**
	 * When true, urlEncode does its own UTF-8 encoding through hexTable; when false it falls back
	 * to URLEncoder.
	 */
	private boolean utf8 = true;

    /**
     * Holds 256 entries indexed by byte value 0 to 255, filled in stages 25 to 280 of the static
     * initializer; urlEncode appends the entry for each byte that is not passed through as is.
     */
    private static final String[] hexTable;

	/**
	 * Creates a new object with the given URL.
	 *
	 * @param url  url
	 *
	 * @throws HttpException
	 */
	public HttpRequest(String url) throws HttpException {
		// Delegates with the default method from stringTable[2], so both constructors share the
		// URL validation and header setup.
		this(url,stringTable[2]);
	}

    /*
    * Begin Variable Table
    */

    private static final String[] stringTable;

    static {
        // First target array has 26 slots, which become stringTable; it is swapped for a 256-slot
        // array once slot 25 is filled.
        String[] strings = new String[26];
        // Stays null until stage 24 hands it the finished 26-entry array, and stringTable is
        // assigned from it after the loop.
        String[] decodedStrings = null;
        String xdata = "";
        String data;
        // Starting at -1 makes the first pass hit the default branch, which fills slot 0 before
        // the numbered cases fill slots 1 onward.
        int stage = -1;

        // Runs 282 passes in all: one default pass, 25 passes for slots 1 to 25 of the first
        // table, and 256 passes for hexTable; only stage 280 leaves the loop.
        while (true) {
            // Each pass decodes the current xdata, with the single-character adjustment in
            // toXoredChars followed by the cyclic XOR in xorDecode, and the switch decides which
            // slot receives the result.
            data = xorDecode(toXoredChars(xdata));

            switch (stage) {

                // Stages 0 through 23 each store into slot stage + 1 of the 26-entry array, reset
                // xdata and advance.
                case 0: {
                    strings[1] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 1: {
                    strings[2] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 2: {
                    strings[3] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 3: {
                    strings[4] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 4: {
                    strings[5] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 5: {
                    strings[6] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 6: {
                    strings[7] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 7: {
                    strings[8] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 8: {
                    strings[9] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 9: {
                    strings[10] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 10: {
                    strings[11] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 11: {
                    strings[12] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 12: {
                    strings[13] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 13: {
                    strings[14] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 14: {
                    strings[15] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 15: {
                    strings[16] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 16: {
                    strings[17] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 17: {
                    strings[18] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 18: {
                    strings[19] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 19: {
                    strings[20] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 20: {
                    strings[21] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 21: {
                    strings[22] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 22: {
                    strings[23] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 23: {
                    strings[24] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                // Fills the last slot of the first table, keeps that array in decodedStrings and
                // replaces strings with a fresh 256-entry array, so later stages write into
                // hexTable.
                case 24: {
                    strings[25] = data;
                    decodedStrings = strings;

                    // 0x100 is 256, one slot for each value an unsigned byte can take, which
                    // matches the largest index urlEncode computes (0xE0 | 0x0F is 0xEF, and 0x80
                    // | 0x3F is 0xBF).
                    strings = new String[0x100];

                    xdata = "";
                    stage++;
                    continue;
                }
                // Stages 25 to 279 store into slot stage - 25 of the 256-entry array; for example
                // stage 100 writes slot 75.
                case 25: {
                    strings[0] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 26: {
                    strings[1] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 27: {
                    strings[2] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 28: {
                    strings[3] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 29: {
                    strings[4] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 30: {
                    strings[5] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 31: {
                    strings[6] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 32: {
                    strings[7] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 33: {
                    strings[8] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 34: {
                    strings[9] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 35: {
                    strings[10] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 36: {
                    strings[11] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 37: {
                    strings[12] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 38: {
                    strings[13] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 39: {
                    strings[14] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 40: {
                    strings[15] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 41: {
                    strings[16] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 42: {
                    strings[17] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 43: {
                    strings[18] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 44: {
                    strings[19] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 45: {
                    strings[20] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 46: {
                    strings[21] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 47: {
                    strings[22] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 48: {
                    strings[23] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 49: {
                    strings[24] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 50: {
                    strings[25] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 51: {
                    strings[26] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 52: {
                    strings[27] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 53: {
                    strings[28] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 54: {
                    strings[29] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 55: {
                    strings[30] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 56: {
                    strings[31] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 57: {
                    strings[32] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 58: {
                    strings[33] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 59: {
                    strings[34] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 60: {
                    strings[35] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 61: {
                    strings[36] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 62: {
                    strings[37] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 63: {
                    strings[38] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 64: {
                    strings[39] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 65: {
                    strings[40] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 66: {
                    strings[41] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 67: {
                    strings[42] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 68: {
                    strings[43] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 69: {
                    strings[44] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 70: {
                    strings[45] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 71: {
                    strings[46] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 72: {
                    strings[47] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 73: {
                    strings[48] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 74: {
                    strings[49] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 75: {
                    strings[50] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 76: {
                    strings[51] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 77: {
                    strings[52] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 78: {
                    strings[53] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 79: {
                    strings[54] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 80: {
                    strings[55] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 81: {
                    strings[56] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 82: {
                    strings[57] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 83: {
                    strings[58] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 84: {
                    strings[59] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 85: {
                    strings[60] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 86: {
                    strings[61] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 87: {
                    strings[62] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 88: {
                    strings[63] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 89: {
                    strings[64] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 90: {
                    strings[65] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 91: {
                    strings[66] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 92: {
                    strings[67] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 93: {
                    strings[68] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 94: {
                    strings[69] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 95: {
                    strings[70] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 96: {
                    strings[71] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 97: {
                    strings[72] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 98: {
                    strings[73] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 99: {
                    strings[74] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 100: {
                    strings[75] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 101: {
                    strings[76] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 102: {
                    strings[77] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 103: {
                    strings[78] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 104: {
                    strings[79] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 105: {
                    strings[80] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 106: {
                    strings[81] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 107: {
                    strings[82] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 108: {
                    strings[83] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 109: {
                    strings[84] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 110: {
                    strings[85] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 111: {
                    strings[86] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 112: {
                    strings[87] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 113: {
                    strings[88] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 114: {
                    strings[89] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 115: {
                    strings[90] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 116: {
                    strings[91] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 117: {
                    strings[92] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 118: {
                    strings[93] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 119: {
                    strings[94] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 120: {
                    strings[95] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 121: {
                    strings[96] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 122: {
                    strings[97] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 123: {
                    strings[98] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 124: {
                    strings[99] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 125: {
                    strings[100] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 126: {
                    strings[101] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 127: {
                    strings[102] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 128: {
                    strings[103] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 129: {
                    strings[104] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 130: {
                    strings[105] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 131: {
                    strings[106] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 132: {
                    strings[107] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 133: {
                    strings[108] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 134: {
                    strings[109] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 135: {
                    strings[110] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 136: {
                    strings[111] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 137: {
                    strings[112] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 138: {
                    strings[113] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 139: {
                    strings[114] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 140: {
                    strings[115] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 141: {
                    strings[116] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 142: {
                    strings[117] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 143: {
                    strings[118] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 144: {
                    strings[119] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 145: {
                    strings[120] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 146: {
                    strings[121] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 147: {
                    strings[122] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 148: {
                    strings[123] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 149: {
                    strings[124] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 150: {
                    strings[125] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 151: {
                    strings[126] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 152: {
                    strings[127] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 153: {
                    strings[128] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 154: {
                    strings[129] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 155: {
                    strings[130] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 156: {
                    strings[131] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 157: {
                    strings[132] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 158: {
                    strings[133] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 159: {
                    strings[134] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 160: {
                    strings[135] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 161: {
                    strings[136] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 162: {
                    strings[137] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 163: {
                    strings[138] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 164: {
                    strings[139] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 165: {
                    strings[140] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 166: {
                    strings[141] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 167: {
                    strings[142] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 168: {
                    strings[143] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 169: {
                    strings[144] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 170: {
                    strings[145] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 171: {
                    strings[146] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 172: {
                    strings[147] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 173: {
                    strings[148] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 174: {
                    strings[149] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 175: {
                    strings[150] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 176: {
                    strings[151] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 177: {
                    strings[152] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 178: {
                    strings[153] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 179: {
                    strings[154] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 180: {
                    strings[155] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 181: {
                    strings[156] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 182: {
                    strings[157] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 183: {
                    strings[158] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 184: {
                    strings[159] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 185: {
                    strings[160] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 186: {
                    strings[161] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 187: {
                    strings[162] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 188: {
                    strings[163] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 189: {
                    strings[164] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 190: {
                    strings[165] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 191: {
                    strings[166] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 192: {
                    strings[167] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 193: {
                    strings[168] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 194: {
                    strings[169] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 195: {
                    strings[170] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 196: {
                    strings[171] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 197: {
                    strings[172] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 198: {
                    strings[173] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 199: {
                    strings[174] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 200: {
                    strings[175] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 201: {
                    strings[176] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 202: {
                    strings[177] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 203: {
                    strings[178] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 204: {
                    strings[179] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 205: {
                    strings[180] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 206: {
                    strings[181] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 207: {
                    strings[182] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 208: {
                    strings[183] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 209: {
                    strings[184] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 210: {
                    strings[185] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 211: {
                    strings[186] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 212: {
                    strings[187] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 213: {
                    strings[188] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 214: {
                    strings[189] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 215: {
                    strings[190] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 216: {
                    strings[191] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 217: {
                    strings[192] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 218: {
                    strings[193] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 219: {
                    strings[194] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 220: {
                    strings[195] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 221: {
                    strings[196] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 222: {
                    strings[197] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 223: {
                    strings[198] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 224: {
                    strings[199] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 225: {
                    strings[200] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 226: {
                    strings[201] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 227: {
                    strings[202] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 228: {
                    strings[203] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 229: {
                    strings[204] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 230: {
                    strings[205] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 231: {
                    strings[206] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 232: {
                    strings[207] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 233: {
                    strings[208] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 234: {
                    strings[209] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 235: {
                    strings[210] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 236: {
                    strings[211] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 237: {
                    strings[212] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 238: {
                    strings[213] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 239: {
                    strings[214] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 240: {
                    strings[215] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 241: {
                    strings[216] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 242: {
                    strings[217] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 243: {
                    strings[218] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 244: {
                    strings[219] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 245: {
                    strings[220] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 246: {
                    strings[221] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 247: {
                    strings[222] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 248: {
                    strings[223] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 249: {
                    strings[224] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 250: {
                    strings[225] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 251: {
                    strings[226] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 252: {
                    strings[227] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 253: {
                    strings[228] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 254: {
                    strings[229] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 255: {
                    strings[230] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 256: {
                    strings[231] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 257: {
                    strings[232] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 258: {
                    strings[233] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 259: {
                    strings[234] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 260: {
                    strings[235] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 261: {
                    strings[236] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 262: {
                    strings[237] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 263: {
                    strings[238] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 264: {
                    strings[239] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 265: {
                    strings[240] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 266: {
                    strings[241] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 267: {
                    strings[242] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 268: {
                    strings[243] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 269: {
                    strings[244] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 270: {
                    strings[245] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 271: {
                    strings[246] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 272: {
                    strings[247] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 273: {
                    strings[248] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 274: {
                    strings[249] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 275: {
                    strings[250] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 276: {
                    strings[251] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 277: {
                    strings[252] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 278: {
                    strings[253] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                case 279: {
                    strings[254] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
                // Final stage fills slot 255 and is the only case that does not continue, so
                // control falls to the break after the switch.
                case 280: {
                    strings[255] = data;
                    break;
                }
                // Reached only at stage -1; it fills slot 0 of the first table and moves stage to
                // 0.
                default: {
                    strings[0] = data;
                    xdata = "";
                    stage++;
                    continue;
                }
            }
            // Reached only from stage 280, since every other case continues the loop.
            break;
        }

        // Both static fields are assigned only after every slot is filled, so no instance ever
        // sees a half-filled table.
        stringTable = decodedStrings;
        hexTable = strings;
    }


    //--------------------------------------------------------------------------

    /*
    * End Variable Table
    */


    /**
	 * Creates a new object with the specified method and URL.
	 * @param url  url
	 * @param method  method string
	 * @throws HttpException
	 */
	public HttpRequest(String url, String method) throws HttpException {
		// The method must be non-null, because toUpperCase runs before anything else; upper-casing
		// makes the equals checks against stringTable in getRequestLine and getMessage ignore the
		// caller's case.
		this.method = method.toUpperCase();

		try {
			// setURL stores the URL and tries to refresh the host header but swallows any failure,
			// so the constructor repeats the host update below, where failures are reported.
			setURL(url);

			// Sets the header named by stringTable[4] once at construction; as an addReplaceHeader
			// call it never creates a duplicate.
			addReplaceHeader(stringTable[4], stringTable[1]);

			URLParser urlp = new URLParser(url);

			// Called again outside setURL so that a MalformedURLException or MimeException from
			// parsing the URL reaches the catch blocks and becomes an HttpException.
			updateHostHeader();
		} catch(MalformedURLException mue) {
			// Keeps the original exception as the cause, so callers see one exception type from
			// the constructor whether parsing or header creation failed.
			throw new HttpException(mue.getMessage(), mue);
		} catch(MimeException me) {
			throw new HttpException(me.getMessage(), me);
		}
	}

	/**
	 * Sets the proxy hostname or IP address.
	 * @param host Proxy hostname
	 */
	public void setProxyHost(String host) {
		// Held while the host changes and the header is rebuilt, so another synchronized method
		// does not see the new host with the old header.
		synchronized(this) {
			proxyHost = host;

			try {
				// The header depends on getRequestTarget, which reads proxyHost, so it is rebuilt
				// here; parse failures are ignored and leave the previous header value in place.
				updateHostHeader();
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Returns the proxy host name.
	 * @return host name
	 */
	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * Sets the proxy port.
	 * @param port  port
 	 */
	public void setProxyPort(int port) {
		// Not synchronized and not used for any header; it only takes effect through whatever
		// reads getProxyPort.
		proxyPort = port;
	}

	/**
	 * Returns the proxy port this request is set to use.
	 * @return proxy port
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Returns the proxy username.
	 * @return username
	 */
	public String getProxyUsername() {
		return proxyUsername;
	}

	/**
	 * Sets the username and password required for authenticating a proxy server.
	 * @param username  username
	 * @param password  password
	 */
	public void setProxyLogin(String username, String password) {
		// Sets both values under one lock so updateProxyAuthHeader, which reads them together,
		// sees a matching pair.
		synchronized(this) {
			this.proxyUsername = username;
			this.proxyPassword = password;
		}
	}

	/**
	 * Adds a cookie name and value to this HttpRequest's cookies Hashtable.
	 * @param name  name
	 * @param value  value
	 */
	public void addCookie(String name,String value) {
	  // Put first, so the table is non-empty when the loop below calls nextElement before any
	  // hasMoreElements check.
	  cookies.put(name,value);

	  try {
		// Builds a fresh header holding every cookie in the table, not just the new one; with
		// addReplaceHeader below, the request carries one such header.
		MimeHeader header = new MimeHeader();
		header.setName(stringTable[14]);

		Enumeration keys = cookies.keys();

		StringBuffer cookiesString = new StringBuffer();

		// Writes each entry as name, the separator literal, value, and puts stringTable[15]
		// between entries; entries follow Hashtable enumeration order, which need not match
		// insertion order.
		while(true) {
		  String key = (String)keys.nextElement();
		  String data = (String)cookies.get(key);

		  cookiesString.append(key);
		  cookiesString.append("");
		  cookiesString.append(data);

		  // Checked after appending, so stringTable[15] goes only between entries and never after
		  // the last one.
		  if (!keys.hasMoreElements())
			break;
		  cookiesString.append(stringTable[15]);
		}

		header.setValue(cookiesString.toString());

		// Replaces any earlier cookie header, so after two calls with names a and b the header
		// lists both, not two headers of one cookie each.
		addReplaceHeader(header);
	  }
	  catch(Exception e) {
		// Failures while building the header are printed and not rethrown; the cookie stays in the
		// table even if the header was not updated.
		e.printStackTrace();
	  }
	}

	/**
	 * Adds a non-folding MimeHeader to the HttpRequest.
	 * @param header  mime header to add
	 */
	@Override
	public void addHeader(MimeHeader header) {
        // Every header added through this class is marked non-folding before the parent stores it,
        // so the parent does not split a long HTTP header value across lines.
        header.setFolding(false);

		super.addHeader(header);
	}

	/**
	 * Adds a non-folding MimeHeader to the HttpRequest.
	 * @param field mime header field
	 * @param value mime header value to add
	 */
	@Override
	public void addHeader(String field, String value) throws MimeException {
		// Same non-folding rule as the MimeHeader overload; the MimeHeader constructor may throw
		// MimeException, which is passed on.
		MimeHeader header = new MimeHeader(field, value);
        header.setFolding(false);

		super.addHeader(header);
	}

	/**
	 * Adds or replaces a MimeHeader in the HTTP header.
	 * @param header the header to add
	 */
	@Override
	public void addReplaceHeader(MimeHeader header) {
        // Non-folding is set before replacing so the header that replaces an existing one keeps
        // the same rule.
        header.setFolding(false);

		super.addReplaceHeader(header);
	}

	/**
	 * Adds a or replaces a MimeHeader in the HTTP header.
	 * @param field the header field name to add/replace
	 * @param value the header field value to set
	 * @throws MimeException
	 */
	@Override
	public void addReplaceHeader(String field, String value) throws MimeException {
		// All header writes inside this class, such as the host, proxy and authorization headers,
		// go through this overload or the one above, so they are all non-folding.
		MimeHeader header = new MimeHeader(field, value);

        header.setFolding(false);

		super.addReplaceHeader(header);
	}

	/**
	 * Adds an HttpParameter to the parameter list.  If the parameter
	 * already exists, then <code>addReplaceParameter</code> should be used
	 * instead.
	 * @param parameter  parameter to add
	 */
	public void addParameter(HttpParameter parameter) {
		// No check for an existing name, so calling it twice with name a gives two a parameters,
		// both sent in order.
		parameters.add(parameter);
	}

	/**
	 * Adds the specified HTTP parameter, replacing existing parameter of the same name if present.
	 * @param parameter http parameter to add
	 */
	public void addReplaceParameter(HttpParameter parameter) {
		// Looks up by name with equals, so matching is case-sensitive.
		String name = parameter.getName();
		boolean replaced=false;

		// Does not stop at the first match; every parameter with the same name is replaced by the
		// same object. For the list a=1, b=2, a=3, replacing with a=9 gives a=9, b=2, a=9.
		for(int i = 0; i < parameters.size(); i++) {
			HttpParameter existing = (HttpParameter)parameters.get(i);

			if (existing.getName().equals(name)) {
				parameters.set(i,parameter);
				replaced=true;
			}


		}
		// Appends at the end only when no name matched, so a new name lands after all existing
		// parameters.
		if (replaced==false) {addParameter(parameter);}
	}

	/**
	 * Adds or replaces the HTTP parameter in the request.
	 * @param name the http parameter name
	 * @param value the http parameter value
	 */
	public void addReplaceParameter(String name, String value) {
		// Wraps the pair in a new HttpParameter and uses the replace-by-name rules above.
		addReplaceParameter(new HttpParameter(name, value));
	}

	/**
	 * Adds an HTTP parameter to the parameter list.
	 * @param name the http parameter name
	 * @param value the http parameter value
	 */
	public void addParameter(String name, String value) {
		// Wraps the pair in a new HttpParameter and appends it even if the name already exists.
		addParameter(new HttpParameter(name, value));
	}

	/**
	 * Clears all the HTTP parameters that were added to the request.
	 */
	public void clearParameters() {
		// Empties the list, so afterwards getRequestData returns an empty string and
		// getRequestLine adds no query text.
		parameters.clear();
	}

	/**
	 * Clears cookies.
	 */
	public void clearCookies() {
		// Only the table is cleared; a cookie header already built by addCookie remains until the
		// next addCookie rebuilds it.
		cookies.clear();
	}

	/**
	 * Returns an enumeration of <code>HttpParameter</code>'s contained
	 * by this HttpRequest.  Each element is an HttpParameter object.
	 * @return parameters
	 */
	public Enumeration getParameters() {
		// The Enumeration reads the live Vector, so changing parameters while iterating affects
		// what the caller sees.
		return parameters.elements();
	}

	/**
	 * Sets Basic WWW-Authentication on this HTTP request header.
	 *
	 * @param username the username
	 * @param password the password to the username
	 * @throws HttpException
	 */
	public void setBasicAuthentication(String username, String password) throws HttpException {
		synchronized(this) {
			try {
				// Joins the two values with a colon; a null username or password becomes the text
				// null through string concatenation.
				String usernamePassword = username + ':' + password;

				// The bytes come from getBytes with the platform default charset, so non-ASCII
				// credentials encode differently on different platforms.
				Base64 base64 = new Base64();

				// Header stringTable[17] gets the prefix stringTable[16] followed by the Base64
				// text; replacing means repeated calls keep only the latest credentials.
				addReplaceHeader(new MimeHeader(stringTable[17], stringTable[16] +
						new String(base64.encode(usernamePassword.getBytes()))));

			} catch(MimeException me) {
				// Converts the header creation failure into the HttpException this method
				// declares, keeping the cause.
				throw new HttpException(me.getMessage(), me);
			}
		}
	}

	/**
	 * Sets the User-Agent field on this HTTP request.
     *
	 * @param useragent user-agent string
	 * @throws HttpException
	 */
	public void setUserAgent(String useragent) throws HttpException {
		try {
			// Replaces any earlier value of the stringTable[13] header, so only one such header is
			// sent.
			addReplaceHeader(new MimeHeader(stringTable[13], useragent));
		} catch(MimeException me) {
			throw new HttpException(me.getMessage(), me);
		}
	}

	/**
	 * Returns the User-Agent used for this request.
	 * @return useragent string or null
	 */
	public String getUserAgent() {
		// Reads the same header name that setUserAgent writes, so a value set through addHeader
		// with that name is returned as well.
		MimeHeader header = getHeader(stringTable[13]);

		// No header with that name has been set yet, which the caller sees as null.
		if (header == null) {
			return null;
		}

		return header.getValue();
	}

	/**
	 * Sets the HTTP method to use the given <code>newMethod</code>.
	 * @param newMethod the method to set and use
	 */
	public void setMethod(String newMethod) {
        // A null argument is ignored and the current method stays, unlike the constructor, which
        // requires a non-null method.
        if (newMethod != null) {
			synchronized(this) {
				// Upper-cased for the same reason as in the constructor, so for example post
				// becomes POST before being compared with stringTable entries.
				method = newMethod.toUpperCase();
			}
        }
	}

	/**
	 * Returns the HTTP method used by this HttpRequest.
	 * @return http method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * Sets the URL to use with this HttpRequest.
	 * @param newUrl url to use
	 */
	public void setURL(String newUrl) {
		// Holds the lock across storing the URL and rebuilding the header, so getRequestData, also
		// synchronized, never runs between the two.
		synchronized(this) {
			// Parsing here is wrapped in a catch that ignores every exception, so an unparsable
			// URL does not stop it from being stored.
			try {
				URLParser urlParser = new URLParser(newUrl);
				String query = urlParser.getQuery();
			} catch(Exception e) {
			}

			// Stored even when parsing failed; the failure then shows up later when getRequestLine
			// or the host update parses it again.
			this.url = newUrl;

			// Errors are swallowed here; the two-argument constructor repeats this call outside
			// the catch so construction still reports a bad URL.
			try {
				updateHostHeader();
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Returns the URL used with this HttpRequest.
	 * @return url
	 */
	public String getURL() {
		return url;
	}

	// Returns the URL to send, with its scheme rewritten when a proxy is set.
	private String getRequestTarget() {
		// Reads through the getter, so the decision follows whatever proxy host is set at call
		// time.
		String proxyHost = getProxyHost();

		// Without a proxy the stored URL is used unchanged.
		if (proxyHost == null) {
			return url;
		} else {
			try {
				URLParser urlParser = new URLParser(url);

				// Only the protocol is compared; host, port and path are left as in the original
				// string.
				String protocol = urlParser.getProtocol();

				// The comparison ignores case, so the rewrite matches the protocol in any letter
				// case.
				if (protocol.equalsIgnoreCase(stringTable[25])) {
					// Drops the first eight characters of the parsed URL string and puts
					// stringTable[24] in front; for a 30-character URL string, the last 22
					// characters follow the new prefix.
					return stringTable[24] +
							urlParser.getURLString().substring(8);
				}

				// Other protocols go to the proxy with their URL unchanged.
				return url;
			} catch(Exception e) {
				// A parse failure is printed and the code falls through to return the unchanged
				// url, so callers never get an exception from here.
				e.printStackTrace();
			}

			return url;
		}
	}

	/**
	 * The host header is built from the request target, not the stored URL, so setting a proxy
	 * host can change it through the scheme rewrite in getRequestTarget.
	 */
	private void updateHostHeader() throws MalformedURLException, MimeException {
		URLParser urlParser = new URLParser(getRequestTarget());

		// Port 80 is left out of the value, so only the host name is written for that port.
		if (urlParser.getPort() == 80) {
			addReplaceHeader(stringTable[0],
                    urlParser.getHost());
		} else {
			// Any other port is written after the host with the separator literal between them;
			// for port 8080 the value ends in 8080.
			addReplaceHeader(stringTable[0],
                    urlParser.getHost() +
					"" +
					urlParser.getPort());
		}
	}

	/**
	 * Returns the formatted HTTP Request Line of this HttpRequest.  This line contains the
	 * HTTP method, full path, and protocol version that is used for this HTTP request.
	 * @return http request line.
	 * @throws MalformedURLException
	 */
	protected String getRequestLine() throws MalformedURLException {
		// The line is built in three parts: a method-specific prefix, the target, and
		// stringTable[20] with httpVersion; a method matching none of the three branches gets only
		// the last part.
		StringBuffer requestLine = new StringBuffer();

		// Compared with equals against the upper-cased method; this branch and the stringTable[21]
		// branch put parameters into the request line, while the stringTable[8] branch leaves them
		// for the body.
		if (getMethod().equals(stringTable[2])) {
			// Starts from the proxy-aware target, so with a proxy the parameters are appended to
			// the rewritten URL.
			String requestTarget = getRequestTarget();

			StringBuffer urlQueryString = new StringBuffer(requestTarget);

			Enumeration elements = parameters.elements();
			// True when at least one parameter exists; it gates which separator is added before
			// the first parameter.
			boolean firstElement = elements.hasMoreElements();

			// Checks the stored url, not requestTarget, for the marker text; when it is absent,
			// one separator is appended before the parameters.
			if (firstElement && !(url.indexOf("") >= 0)) {
				urlQueryString.append("");
			}

			// When the stored url already contains the marker, a different separator is appended
			// so the new parameters follow the existing query.
			if (firstElement && (url.indexOf("") >= 0)) {
				urlQueryString.append("");
			}

			while(elements.hasMoreElements()) { // inside a query string
				HttpParameter parameter = (HttpParameter)elements.nextElement();

				String name = null;

				// A parameter marked as already encoded is sent as is; only unmarked names and
				// values go through urlEncode.
				if (!parameter.isEncoded()) {
					name = urlEncode(parameter.getName());
				} else {
					name = parameter.getName();
				}

				urlQueryString.append(name);
				urlQueryString.append("");

				// A null value writes only the encoded name and the separator, with no value text
				// after it.
				if (parameter.getValue() != null) {
					String value;

					if (!parameter.isEncoded()) {
						value = urlEncode(parameter.getValue());
					} else {
						value = parameter.getValue();
					}

					urlQueryString.append(value);
				}

				// A separator goes only between parameters, so none trails the last one.
				if (elements.hasMoreElements()) {
					urlQueryString.append("");
				}
			}

			// Re-parses the combined string so path and query can be taken apart again below.
			URLParser urlParser = new URLParser(urlQueryString.toString());

			// Method-specific prefix for this branch; the target follows it directly.
			requestLine.append(stringTable[18]);

			String proxyHost = getProxyHost();

			// With a proxy the full URL string is sent, since a proxy needs the absolute target
			// rather than the path.
			if (proxyHost != null) {
				requestLine.append(urlParser.getURLString());
			} else {
				// Without a proxy only path and query are sent; the path gets the leading literal
				// added when it does not already start with it.
				String path = urlParser.getPath();

				if(!path.startsWith("")) {
					requestLine.append("");
				}

				requestLine.append(urlParser.getPath());

				// The query, if any, follows the path after the separator literal; a null query
				// adds nothing.
				String query = urlParser.getQuery();
				if (query != null) {
					requestLine.append("");
					requestLine.append(query);
				}
			}
		} else if (getMethod().equals(stringTable[8])) {
			// No parameters are added here: for this method getMessage puts them in the body
			// through getRequestData.
			StringBuffer urlQueryString = new StringBuffer(getRequestTarget());

			URLParser urlParser = new URLParser(urlQueryString.toString());

			// Prefix for this branch; path and query handling below match the other two branches.
			requestLine.append(stringTable[19]);

			String proxyHost = getProxyHost();

			if (proxyHost != null) {
				requestLine.append(urlParser.getURLString());
			} else {
				String path = urlParser.getPath();

				if(!path.startsWith("")) {
					requestLine.append("");
				}

				requestLine.append(urlParser.getPath());

				String query = urlParser.getQuery();
				if (query != null) {
					requestLine.append("");
					requestLine.append(query);
				}
			}
		} else if (getMethod().equals(stringTable[21])) {
			// Same query-building steps as the stringTable[2] branch, differing only in the prefix
			// from stringTable[22].
			String requestTarget = getRequestTarget();

			StringBuffer urlQueryString = new StringBuffer(requestTarget);

			Enumeration elements = parameters.elements();
			boolean firstElement = elements.hasMoreElements();

			if (firstElement && !(url.indexOf("") >= 0)) {
				urlQueryString.append("");
			}

			if (firstElement && (url.indexOf("") >= 0)) {
				urlQueryString.append("");
			}

			while(elements.hasMoreElements()) { // inside a query string
				HttpParameter parameter = (HttpParameter) elements.nextElement();
				String name = null;

				if (!parameter.isEncoded()) {
					name = urlEncode(parameter.getName());
				} else {
					name = parameter.getName();
				}

				urlQueryString.append(name);
				urlQueryString.append("");

				if (parameter.getValue() != null) {
					String value;

					if (!parameter.isEncoded()) {
						value = urlEncode(parameter.getValue());
					} else {
						value = parameter.getValue();
					}

					urlQueryString.append(value);
				}

				if (elements.hasMoreElements()) {
					urlQueryString.append("");
				}
			}

			URLParser urlParser = new URLParser(urlQueryString.toString());

			// Prefix for this branch; the proxy and path handling below match the first branch.
			requestLine.append(stringTable[22]);

			String proxyHost = getProxyHost();

			if (proxyHost != null) {
				requestLine.append(urlParser.getURLString());
			} else {
				String path = urlParser.getPath();
				if(!path.startsWith("")) {
					requestLine.append("");
				}

				requestLine.append(urlParser.getPath());

				String query = urlParser.getQuery();
				if (query != null) {
					requestLine.append("");
					requestLine.append(query);
				}
			}
		}

		// Closes the line with stringTable[20] and the current version; nothing is appended after
		// it, so line endings are left to whoever writes the line.
		requestLine.append(stringTable[20] + httpVersion);

		return requestLine.toString();
	}

	/**
	 * Returns the encoded request parameter data (no HTTP headers)
	 *
	 * @return request data or an empty String
	 * @throws HttpException
	 */
	protected String getRequestData() throws HttpException {
		// Result is the empty string when there are no parameters, so callers can test its length
		// instead of null.
		StringBuffer requestData = new StringBuffer();

		// Synchronized so the parameter list and method read here match each other while other
		// synchronized setters run.
		synchronized(this) {
			try {
				Enumeration elements = parameters.elements();

				// Returns early with the empty buffer; getMessage then sets no body.
				if(!elements.hasMoreElements()) {
    				return requestData.toString();
				}

                // Read once into a local so both branches below see the same method value.
                String method = this.method;

				// Unlike getRequestLine, every name and value here goes through urlEncode, even
				// parameters marked as already encoded.
				if(!method.equals(stringTable[2])) {
					while(elements.hasMoreElements()) {
						HttpParameter parameter = (HttpParameter) elements.nextElement();
						requestData.append(urlEncode(parameter.getName()));

						String parameterValue = parameter.getValue();

						if (parameterValue != null) {
							requestData.append("");
							requestData.append(urlEncode(parameterValue));
						}

						if (elements.hasMoreElements()) {
							requestData.append("");
						}
					}
				} else {
					// For the stringTable[2] method the data starts with the separator literal
					// before the same name and value pairs.
					requestData.append("");

					while(elements.hasMoreElements()) {
						HttpParameter parameter = (HttpParameter) elements.nextElement();
						requestData.append(urlEncode(parameter.getName()));

						String parameterValue = parameter.getValue();

						if (parameterValue != null) {
							requestData.append("");
							requestData.append(urlEncode(parameterValue));
						}

						if (elements.hasMoreElements()) {
							requestData.append("");
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including one from urlEncode, is wrapped with its cause so callers
				// see one exception type.
				throw new HttpException(e.getMessage(), e);
			}
		}

		return requestData.toString();
	}

	/**
	 * Called only from getMessage when a proxy host is set, so the credentials header follows the
	 * current login.
	 */
	private void updateProxyAuthHeader() throws MimeException {
		String authInfo = proxyUsername;

		// Without a username no proxy credentials header is added or changed; one set earlier is
		// left as is.
		if (authInfo == null) {
			return;
		}

		// Joins username and password with the separator literal; a null password becomes the text
		// null here.
		authInfo += "" + proxyPassword;

		// Encodes the default-charset bytes and writes header stringTable[23] with the same
		// stringTable[16] prefix used for basic authentication.
		Base64 base64 = new Base64();
		addReplaceHeader(stringTable[23],
				stringTable[16] + new String(base64.encode(authInfo.getBytes())));
	}

	/**
	 * Returns the complete representation of this HTTP request.
	 * @return message
	 * @throws MimeException
	 */
	@Override
	public byte[] getMessage() throws MimeException {
        // Read once so the method check below cannot see a value changed partway through.
        String method = this.method;

		// Only this method gets a body and length headers; the others skip straight to the proxy
		// header step.
		if (method.equals(stringTable[8])) {
			try {
				// Parameters become the body only when there are any, so an empty list does not
				// replace a body set earlier through setBody.
				String data = getRequestData();

				if (data != null) {
					if (data.length() > 0)
						setBody(data);
				}

				// First full render of the message, used only to measure the body; the returned
				// bytes are discarded and the message is rendered again at the end with the new
				// headers.
				ByteBuffer headerBuffer = new ByteBuffer(super.getMessage());

				byte[] terminator = {};

				// pos is the index just after the first occurrence of terminator, so every byte
				// from pos onward counts as body.
				int pos = headerBuffer.indexOf(terminator) + terminator.length;

				// Length in bytes of everything after pos in the first render.
				long contentLength = headerBuffer.getBuffer(pos).toByteArray().length;

				// parts comes from MimeMessage; only part bodies held as files need the extra
				// length.
				for(int i=0; i<parts.size(); ++i) {

					MimeMessage part = (MimeMessage)parts.get(i);

					// only the first file-backed part is added to the length
					if (part.getBodyAsFile() != null) {
						contentLength += part.getBodyAsFile().length();
						// The file length replaces the byte length of stringTable[9], which stands
						// in for the file in the rendered bytes, so that text is subtracted.
						contentLength -= stringTable[9].getBytes().length;
						break;
					}
				}

				// Header stringTable[6] is set to stringTable[12] only when absent, so a value set
				// by the caller is kept.
				MimeHeader mh = getHeader(stringTable[6]);

				if (mh == null) {
					addReplaceHeader(new MimeHeader(stringTable[6], stringTable[12]));
				}

				// The computed length is written only when header stringTable[7] is absent, so on
				// a second getMessage the length from the first call stays even if the body
				// changed.
				mh = getHeader(stringTable[7]);

				if (mh == null) {
					addReplaceHeader(new MimeHeader(stringTable[7], Long.toString(contentLength)));
				}
			} catch(HttpException he) {
				// getRequestData reports HttpException, but this override may only throw
				// MimeException, so it is wrapped with the cause.
				throw new MimeException(he.getMessage(),he);
			}
		}

		// Reads the field directly; with a proxy, credentials are refreshed and header
		// stringTable[5] is set, otherwise header stringTable[10] gets the same value
		// stringTable[11].
		if (proxyHost != null) {
			updateProxyAuthHeader();
			addReplaceHeader(stringTable[5], stringTable[11]);
		} else {
			addReplaceHeader(stringTable[10], stringTable[11]);
		}

		// Second render, so every header added above is part of the returned bytes.
		return super.getMessage();
	}

	/**
	 * Returns the version of HTTP that is used for this request.
	 * @return http version
	 */
	public String getHttpVersion() {
		// Returns the value last set, starting from stringTable[3].
		return httpVersion;
	}

	/**
	 * Sets the HTTP version that is used for this request (i.e. "HTTP/1.1").
	 * @param httpVersion new HTTP version to use
	 */
	public void setHttpVersion(String httpVersion) {
		// No check on the value; the next getRequestLine uses it as given.
		this.httpVersion = httpVersion;
	}

	/**
	 * Turns one name or value into query text: ASCII letters, digits and a fixed set of marks pass
	 * through, a space becomes a plus sign, and every other character is written as its UTF-8
	 * bytes, each replaced by its hexTable entry.
	 */
	private String urlEncode(String param) {
		// With UTF-8 off, the one-argument URLEncoder.encode is used, which encodes with the
		// platform default charset.
		if (!utf8) {
			return URLEncoder.encode(param);
		}

		// The buffer grows one entry per output piece: one character for a passed-through one, up
		// to three hexTable entries for others.
		StringBuffer encodedURL = new StringBuffer();
		int stringLength = param.length();
		int c;

		for(int i=0; i<stringLength; ++i) {
			c = param.charAt(i);

			// Only the ASCII ranges are checked, so accented letters fall through to the byte
			// encoding below.
			if ('A' <= c && c <= 'Z') {
				encodedURL.append((char) c);
			} else if ('a' <= c && c <= 'z') {
				encodedURL.append((char)c);
			} else if ('0' <= c && c <= '9') {
				encodedURL.append((char) c);
			} else if (c == ' ') {
				// A space becomes a plus sign rather than going through hexTable.
				encodedURL.append('+');
			} else if (c == '-' || c == '_' || c == '.' || c == '!' || c == '~' ||
				c == '*' || c == '\'' || c == '(' || c == ')') {
				// These marks are kept literally, the same set that passes through unchanged in
				// the checks above.
				encodedURL.append((char) c);
			} else if (c <= 0x007F) {
				// Other ASCII characters up to 0x7F are one byte, so the character value itself is
				// the hexTable index.
				encodedURL.append(hexTable[c]);
			} else if (c <= 0x07FF) {
				// Two-byte UTF-8 for 0x80 to 0x7FF; for U+00E9 (233), 233 >> 6 is 3, giving index
				// 0xC3, and 233 & 0x3F is 0x29, giving 0xA9.
				encodedURL.append(hexTable[(0xC0 | (c >> 6))]);
				encodedURL.append(hexTable[(0x80 | (c & 0x3F))]);
			} else {
				// Three-byte UTF-8 for the rest of the char range; for U+20AC (8364) the indexes
				// are 0xE2, 0x82 and 0xAC, and each of the three stays within the 256-entry table.
				encodedURL.append(hexTable[(0xE0 | (c >> 12))]);
				encodedURL.append(hexTable[(0x80 | ((c >> 6) & 0x3F))]);
				encodedURL.append(hexTable[(0x80 | (c & 0x3F))]);
			}
		}

		return encodedURL.toString();
	}

	/**
	 * Checks to see if this request uses UTF-8 encoding when adding parameters.
	 * @return utf-8 status
	 */
	public boolean isUTF8() {
		// Reports the flag that chooses between the hexTable path and URLEncoder in urlEncode.
		return utf8;
	}

	/**
	 * Sets whether internal parameter encoding will use the UTF-8 character set.
	 * @param b utf-8 flag
	 */
	public void setUTF8(boolean b) {
		// Affects only encoding done after the call, in getRequestLine and getRequestData; text
		// already rendered is not changed.
		utf8 = b;
	}


// Strings handling utility methods

    static boolean debugMode;

    /**
     * Turns xdata into a char array for xorDecode; a one-character string gets an extra XOR on its
     * single character before the cyclic pass.
     */
    private static char[] toXoredChars(String data) {
        char[] d = data.toCharArray( );
        if ( d.length < 2 ) {
            d[ 0 ] ^= 0x000077;
        }
        return d;
    }

    /**
     * XORs each character in place with one of five keys chosen by its position modulo 5, then
     * builds a String from the result.
     */
    private static String xorDecode(char[] data) {
        for (int i = 0, length = data.length; i < length; i++) {
            // Position 0 uses the first key, position 1 the second, and so on; position 7 has
            // remainder 2 and uses 0x41.
            data[ i ] ^= (i % 5 == 0 ? 0x000018 : i % 5 == 1 ? 0x000004 : i % 5 == 2 ? 0x000041 : i % 5 == 3 ? 0x000016 : 0x000077);
        }
        // intern returns the pooled instance, so equal decoded strings across the two tables share
        // one object.
        return new String(data).intern( );
    }

}
