package com.elrorio.inet.mime;

import com.elrorio.inet.email.EmailAddress;
import com.elrorio.inet.email.EmailAddressList;
import com.elrorio.util.ByteBuffer;
import com.elrorio.util.MimeArguments;
import com.elrorio.util.Toggles;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A MIME header with a name, a value and optional attributes.
 */
public class MimeHeader implements Serializable{

    /**
     * Decoded string constants.
     */
    private static final String[] strings;

    /**
     * Attribute separator byte array.
     */
    private static final byte[] separator = {';'};

    /**
     * Vector of MIME attribute headers attached to this header
     */
    private Vector attributes = null;

    /**
     * Header name
     */
    protected String name;

    /**
     * Header value
     */
    protected String value;

    /**
     * determines if the Headers should be folded when written to output stream
     */
    private boolean folding = true;

    /**
     * keeps track of whether this header has been folded
     */
    private boolean folded = false;

    /**
     * Create a mime header
     */
    public MimeHeader() throws MimeException {
        this("" ,  "" ,  strings[10]);
    }

    /**
     * Constructor.
     *
     * @param headerName the header name
     * @param headerValue the header value
     * @throws MimeException
     */
    public MimeHeader(String headerName, String headerValue)
        throws MimeException
    {
        this(headerName,  headerValue,  strings[10]);
    }


    /**
     * Constructor.
     *
     * @param headerName the header name
     * @param headerValue the header value
     * @param charset the character set to be used
     * @throws MimeException
     */
    public MimeHeader(String headerName, String headerValue, String charset)
        throws MimeException
    {
        name = headerName;
        value = headerValue;


        attributes = new Vector();

        try {
            value = encodeValue(headerName, headerValue, charset);
        }
        catch (UnsupportedEncodingException uee) {
            throw new MimeException(
                strings[20] + charset);}
    }

    /**
     * Create a mime header from a byte buffer
     *
     * @param buf byte array of data
     * @throws MimeException if error parsing contents of byte buffer
     */
    public MimeHeader(byte buf[]) throws MimeException {
        this();
        parse(buf);
    }

    /**
     * Encodes the specified header value based on its type.
     *
     * @param headerName the header name
     * @param headerValue the header value
     * @param charSet the character set to be used
     *
     * @return the header string
     *
     * @throws UnsupportedEncodingException
     */
    private String encodeValue(String headerName, String headerValue, String charSet) throws UnsupportedEncodingException
    {
    	String parsedValue = headerValue;

    	if ((headerName.equalsIgnoreCase(strings[19])) ||
    			(headerName.equalsIgnoreCase(strings[18])) ||
    			(headerName.equalsIgnoreCase(strings[12]))
    	)
    	{
    		// these headers are kept as they are
    		return parsedValue;
    	}

    	if (!(headerName.equalsIgnoreCase(strings[13])) &&
    			!(headerName.equalsIgnoreCase(strings[11])) &&
    			!(headerName.equalsIgnoreCase(strings[17])) &&
    			!(headerName.equalsIgnoreCase(strings[16]))
    	)
    	{
    		parsedValue = encodeText(headerValue, charSet, headerName.length() + 2);
    	}
    	else
    	{
    		EmailAddressList list = new EmailAddressList(headerValue);
    		Enumeration<EmailAddress> emailAddresses = list.getEmailAddresses();
    		StringBuffer parsedValueBuffer = new StringBuffer();
    		int counter = 0;
    		while (emailAddresses.hasMoreElements())
    		{
    			counter ++;
    			EmailAddress address = emailAddresses.nextElement();
    			String name = address.getName();
    			String email = address.getEmail();

    			if(counter != 1)
    				parsedValueBuffer.append(strings[15]);

    			if((name == null) ? true : (name.trim().length() == 0))
    			{
    				parsedValueBuffer.append(email);
    			}
    			else
    			{
    				StringBuffer newNameBuffer = new StringBuffer();
    				String newName = name.trim();
    				String newEmail = email.trim();

    				if (!newName.startsWith(""))
    					newNameBuffer.append(encodeText(newName, charSet, 0));
    				else
    				{
    					if (newName.endsWith(""))
    					{
    						newNameBuffer.append("");
    						newNameBuffer.append(encodeText(newName.substring(1, newName.length() - 1), charSet, 0));
    						newNameBuffer.append("");
    					}
    					else
    						newNameBuffer.append(encodeText(newName, charSet, 0));
    				}

    				newNameBuffer.append(strings[14] + newEmail + "");
    				parsedValueBuffer.append(newNameBuffer.toString());
    			}
    		}
    		parsedValue = parsedValueBuffer.toString();
    	}
    	return parsedValue;
    }

    /**
     * Encode the text value
     *
     * @param text the value to be encoded
     * @param charSet the character set to be used
     * @param lineStart the starting position of the line
     * @return the encoded string
     * @throws UnsupportedEncodingException
     */
    private String encodeText(String text, String charSet, int lineStart) throws UnsupportedEncodingException
    {
    	if(text == null) text = "";

    	return (RFC2047Encoder.encode(text, charSet, lineStart));
    }

    /**
     * Parse the given byte array for a mime header
     */
    protected void parse(byte[] data) throws MimeException{
        parse(new ByteBuffer(data));
    }

    /**
     * Parse the given byte buffer for a mime header
     */
    protected void parse(ByteBuffer buffer) throws MimeException{
        int stateFlag = MimeMessage.stateFlag;
        ByteBuffer headerBuffer = new ByteBuffer(      unfold(buffer.toString()) .getBytes());
        try {
            int separatorIndex = headerBuffer.indexOf((byte) ':');
            ByteBuffer headerNameBuffer = headerBuffer.getBuffer(0, separatorIndex);
            ByteBuffer headerValueBuffer = headerBuffer.getBuffer(separatorIndex+1);

            if (headerValueBuffer.startsWith(" ", strings[9])) {
                //its not folded so remove space following header name separator
                //note: white space for folded headers has already been deleted!!
                headerValueBuffer = headerValueBuffer.getBuffer(1);
            }
            name = headerNameBuffer.toString(strings[9]);
            if (name.toLowerCase().startsWith(strings[1])
                    || name.toLowerCase().startsWith(strings[0])){
                MimeArguments ma = new MimeArguments(headerValueBuffer, separator);

                value = ma.nextBuffer().toString(strings[9]);

                while (ma.hasMoreElements()) {
                    ByteBuffer attributeBuffer = ma.nextBuffer();

                    if (attributeBuffer.toString().trim().length()==0) {
                        continue;
                    }

                    MimeHeaderAttr attr = new MimeHeaderAttr();

                    attr.parse(attributeBuffer);
                    addAttribute(attr);
                }
            }
            else {
                value = headerValueBuffer.toString(strings[9]);
            }
        }
        catch (UnsupportedEncodingException ex) {
            throw new MimeException( strings[8]);
        }
        catch (Exception ex) {
            throw new MimeException( strings[7] + ex, ex);
        }

        if (Toggles.enabled) {
            MimeMessage.stateFlag = stateFlag + 1;
        }
    }

    /**
     * Return the name of the mime header
     */
    public String getName() { return(name); }

    /**
     * Return the attribute value of the mime header
     *
     * @return the value without double quotes
     */
    public String getValue() {
       return MimeMessage.removeChar(getValueString(), '"');
    }

    /**
     * Returns the string representation of the value
     *
     * @return the value, decoded where needed
     */
    public String getValueString() {
    	if(!name.toLowerCase().equals(strings[1]) &&
    			!name.toLowerCase().equals(strings[0])) {
    		if(value.contains(strings[2])) {
    			return RFC2047Encoder.getDecodedValue(value);
    		}
    	}
        return value;
    }

    /**
     * Set the header name
     */
    public void setName(String name) { this.name = name; }

    /**
     * Set the header value
     */
    public void setValue(String value) { this.value = value; }

    /**
     * Add a mime header attribute, replacing an attribute of the same name
     */
    public void addAttribute(MimeHeaderAttr attr) {
        int index = -1;

        for (int i=0; i < attributes.size(); i++) {
            MimeHeaderAttr existing = (MimeHeaderAttr) attributes.elementAt(i);

            if (existing.name.toLowerCase().equals(attr.name.toLowerCase())) {
                index = i;
            }
        }

        if (index == -1) {
            attributes.add(attr);
            return;
        }

        attributes.set(index, attr);
    }

    /**
     * Add a mime attribute
     */
    public void addAttribute(String name, String value) throws MimeException {
        addAttribute(new MimeHeaderAttr(name, value));
    }

    /**
     * Remove a mime header attribute
     */
    public void removeAttribute(int index) {
        attributes.removeElementAt(index);
    }

    /**
     * Get attribute
     */
    public MimeHeaderAttr getAttribute(String attributeName) {
        for (int i=0; i < attributes.size(); i++) {
            MimeHeaderAttr attr = (MimeHeaderAttr) attributes.elementAt(i);

            if (attr.name.toLowerCase().equals(attributeName.toLowerCase())) {
                return(attr);
            }
        }
        return(null);
    }

    /**
     * Get all attributes
     */
    public Enumeration getAttributes() {
        return(attributes.elements());
    }

    /**
     * toString method
     */
    @Override
    public String toString() {
        StringBuffer mimeHeaderBuffer = new StringBuffer(name);

        mimeHeaderBuffer.append(strings[3]);

        mimeHeaderBuffer.append(value);

        for (int i = 0; i < attributes.size(); i++) {
            mimeHeaderBuffer.append(strings[4]);

            mimeHeaderBuffer.append(attributes.elementAt(i).toString());
        }

        return(fold(mimeHeaderBuffer.toString()));
    }

    /**
     * Folds the passed string if it exceeds 75 columns in length
     *
     * @param strValue the string which has to be folded
     * @return the folded string
     */
    protected String fold(String strValue)
    {
    	final int FOLDING_LENGTH = 75;
    	String foldedValue = strValue;
    	if(!folding)
    		return foldedValue;

    	if(foldedValue.length() > FOLDING_LENGTH)
    	{
    		StringBuffer foldedValueBuffer = new StringBuffer();
    		boolean headerNameFolded = false;
    		final String SPACE_CHAR = " ";
    		int headerNameSepLength =  strValue.indexOf("") + 1;

    		String headerNamePart = strValue.substring(0, headerNameSepLength);
    		String headerValuePart = strValue.substring(headerNameSepLength);
    		foldedValueBuffer.append(headerNamePart);
    		String outputPart = null;
    		String nextPart = null;
    		for(;;)
    		{
    			//find the last index of SPACE char before the FOLDING LENGTH (less the header name on the first line)
    			int outputLength = headerValuePart.lastIndexOf(SPACE_CHAR,
    					headerNameFolded ? FOLDING_LENGTH : FOLDING_LENGTH - headerNamePart.length());
    			//if there is no SPACE char, we will have to break the string abruptly
    			if(outputLength <= 0)
    			{
    				try
    				{
    					for(;;)
    					{
    						if(headerNameFolded)
    						{
    							outputLength = FOLDING_LENGTH;
    						}
    						else
    						{
    							outputLength = FOLDING_LENGTH - headerNamePart.length();
    						}
    						outputPart = headerValuePart.substring(0, outputLength);
    						headerValuePart = headerValuePart.substring(outputLength);
    						if(!headerNameFolded)
    						{
    							headerNameFolded = true;
    							foldedValueBuffer.append(outputPart);
    						}
    						else
    						{
    							foldedValueBuffer.append(SPACE_CHAR + outputPart);
    						}

    						if(headerValuePart.length() <= FOLDING_LENGTH)
    						{
    							break;
    						}
    						foldedValueBuffer.append(strings[5]);
    					}
    					foldedValueBuffer.append(strings[6] + headerValuePart);
    				}
    				catch(IndexOutOfBoundsException e)
    				{
    					//record the leftover part
    					foldedValueBuffer.append(headerValuePart + strings[5]);
    				}
    				break;
    			}

    			nextPart = headerValuePart.substring(outputLength);
    			outputPart = headerValuePart.substring(0, outputLength);
    			headerValuePart = nextPart;

    			if(!headerNameFolded)
    			{
    				headerNameFolded = true;
    				foldedValueBuffer.append(outputPart);
    			}
    			else
    			{
    				foldedValueBuffer.append(SPACE_CHAR + outputPart);
    			}

    			if(headerValuePart.length() <= FOLDING_LENGTH)
    			{
    				foldedValueBuffer.append(strings[6] + headerValuePart);
    				break;
    			}
    			foldedValueBuffer.append(strings[5]);

    		}
    		foldedValue = foldedValueBuffer.toString();
    		folded = true;
    	}
    	return foldedValue;
    }

    /**
     * Joins the lines of a folded header into a single line
     *
     * @param strValue the folded header
     * @return the unfolded header
     */
    protected String unfold(String strValue)
    {
    	StringBuffer unfoldedValueBuffer = new StringBuffer();
    	StringTokenizer tokenizer = new StringTokenizer(strValue, strings[5]);
    	boolean firstToken = true;
    	while(tokenizer.hasMoreElements())
    	{
    		String strToken = ((String)tokenizer.nextElement()).trim();

    		if(!firstToken)
    			unfoldedValueBuffer.append(" " + strToken);
    		else
    			unfoldedValueBuffer.append(strToken);

    		firstToken = false;
    	}
    	return unfoldedValueBuffer.toString();
    }

    /**
     * Return true if header is folding
     *
     * @return true if header is folding
     */
    public boolean isFolding()
    {
    	return this.folding;
    }

    /**
     * Turn header folding on or off
     *
     * @param folding true for header folding on, false to turn off header folding
     */
    public void setFolding(boolean folding)
    {
    	this.folding = folding;
    }

    /**
     * Returns true if the header is valid.
     *
     * @return true if the header is valid, false otherwise.
     */
    public boolean isValid()
    {
    	String name = this.name;
    	if(name != null) name = this.name.trim();
    	return (name != null && name.length() > 0);
    }

    /**
     * Decodes the string constants
     */
    static
    {

        String[] fixArray = new String[21];
        final int[] key = {29, 7, 127, 22, 5};

        {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[0] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[1] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[2] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[3] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[4] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[5] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[6] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[7] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[8] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[9] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[10] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[11] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[12] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[13] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[14] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[15] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[16] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[17] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[18] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[19] = tmpstr;
        } {
            String tmpstr = "";

            char[] tmpc = tmpstr.toCharArray();

            for (int i=0; i<tmpc.length; i++) {
                tmpc[i] = (char) (tmpc[i] ^ key[i % 5]);
            }

            tmpstr = (new String(tmpc)).intern();

            fixArray[20] = tmpstr;
        } strings = fixArray;

    }

}
