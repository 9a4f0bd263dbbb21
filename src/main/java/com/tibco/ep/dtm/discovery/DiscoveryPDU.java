/*
 * Encodes and decodes fixed-size discovery datagrams. Each one has a five-byte header (magic,
 * version, command, property count, properties offset) followed by type-tagged property records.
 * The command constructor starts an outgoing buffer, and setBuiltinProperty and setDynamicProperty
 * append records to it, advancing m_dataSize and bumping the header count. getPDU then hands the
 * buffer to the sender. The two receive constructors copy the incoming bytes and call parse, which
 * walks the records from the header offset into the builtin fields, the dynamic map or a single
 * fragment. dumpPDU renders that decoded state for logs.
 */
package com.tibco.ep.dtm.discovery;

import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovery PDU.
 */
class DiscoveryPDU
{
    /**
     * Every PDU is exactly this many bytes: outgoing buffers are allocated at this size, and the
     * packet constructor rejects any other received length.
     */
    static final int PDU_SIZE = 512;

    /**
     * Builtin property ids, written as the byte after the type tag of a builtin record.
     */
    static final byte PROPERTY_SERVICE_NAME = 1;
    static final byte PROPERTY_SERVICE_TYPE = 2;
    static final byte PROPERTY_SERVICE_ADDRESS = 3;

    /**
     * Lengths are written as a single byte, so 255 is the largest value it can hold; getBytes
     * rejects anything longer, and the setters' assertions also reject exactly 255.
     */
    static final int MAXIMUM_PROPERTY_LENGTH = 255;

    static final int MAXIMUM_DYNAMIC_LARGE_PROPERTY_LENGTH = 64535;

    /**
     * Command codes stored in the header's command byte: 1 to 3 are requests and 4 to 7 are
     * responses, which is the split isResponse relies on.
     */
    static final byte CMD_DISCOVER_SERVICES_REQUEST = 1;
    static final byte CMD_DISCOVER_PROPERTY_NAMES_REQUEST = 2;
    static final byte CMD_GET_PROPERTY_REQUEST = 3;
    static final byte CMD_DISCOVER_SERVICES_RESPONSE = 4;
    static final byte CMD_DISCOVER_PROPERTY_NAMES_RESPONSE = 5;
    static final byte CMD_GET_PROPERTY_RESPONSE = 6;
    static final byte CMD_GET_PROPERTY_FRAGMENT_RESPONSE = 7;

    /**
     * Type tag that begins every property record; parse handles builtin and dynamic tags and
     * treats any other tag as a large-property fragment.
     */
    static final byte PROPERTY_TYPE_BUILTIN = 1;
    static final byte PROPERTY_TYPE_DYNAMIC = 2;
    static final byte PROPERTY_TYPE_DYNAMIC_LARGE = 3;

    /**
     * One past the highest builtin id, so parse can assert that property ids fall below it.
     */
    private static final byte PROPERTY_REQUESTED_PROPERTY_NAME = 4;
    static final byte PROPERTY_REQUEST_ID = 5;
    private static final byte PROPERTY_MAX_BUILTIN_PROPERTY = PROPERTY_REQUEST_ID + 1;

    /**
     * Byte offsets into the header; PDU_HDR_MAX_LENGTH is the header size and therefore where the
     * first property record of an outgoing PDU starts.
     */
    static final byte PDU_HDR_MAGIC = 0; // MUST BE 0xa5
    static final byte PDU_HDR_VERSION = 1;
    static final byte PDU_HDR_CMD = 2;
    static final byte PDU_HDR_NUM_PROPERTIES = 3;
    static final byte PDU_HDR_PROPERTIES_OFFSET = 4;
    static final byte PDU_HDR_MAX_LENGTH = 5;

    /**
     * parse rejects a buffer whose first byte differs from this magic value; the version byte is
     * written on send but not checked on receive.
     */
    static final byte PDU_HDR_MAGIC_VALUE = (byte) 0xa5;
    static final byte PDU_CURRENT_VERSION = 3;

    /**
     * Used to decode strings in parse; getBytes encodes with the same UTF-8 charset, so names and
     * values round-trip.
     */
    private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryPDU.class);

    /**
     * Always PDU_SIZE bytes long; getPDU returns this same array rather than a copy.
     */
    private byte[] m_buffer;
    /**
     * Next write offset for the setters; only the sending constructor sets it past the header.
     */
    private int m_dataSize; // How many bytes are used in the buffer
    /**
     * Set only by the receive constructors and used in error messages; null for outgoing PDUs.
     */
    private String m_sourceAddress;

    // Builtin property values
    private String m_serviceName;
    /**
     * Builtin fields start as empty strings through clearBuiltinProperties, so getters return ""
     * rather than null when a property was absent.
     */
    private String m_serviceType;
    private String m_serviceAddress;
    private String m_requestedPropertyName;
    private String m_requestId;
    /**
     * Set only when a large-property record is parsed; stays null otherwise, which dumpPDU checks
     * before use.
     */
    private DiscoveryPDUPropertyFragment m_fragment;

    // Dynamic properties
    private final HashMap<String, String> m_dynamicProperties = new HashMap<>();

    /**
     * Only the request commands, with the values of the CMD_*_REQUEST constants.
     */
    enum DiscoveryCommand
    {
        DISCOVER_SERVICES         (CMD_DISCOVER_SERVICES_REQUEST),
        DISCOVER_PROPERTY_NAMES   (CMD_DISCOVER_PROPERTY_NAMES_REQUEST),
        GET_PROPERTY              (CMD_GET_PROPERTY_REQUEST);

        private final byte m_cmd;

        DiscoveryCommand( byte cmd)
        {
            m_cmd = cmd;
        }

        /**
         * The byte that the sending constructor writes into the header command slot.
         */
        byte value()
        {
            return m_cmd;
        }
    }

    /**
     * Construct a PDU to be sent.
     */
    DiscoveryPDU( DiscoveryCommand command)
    {
        m_buffer = new byte[PDU_SIZE];
        // Property records start right after the five header bytes; the count byte stays 0 from
        // the fresh array until a setter runs.
        m_dataSize = PDU_HDR_MAX_LENGTH;
        m_buffer[PDU_HDR_MAGIC] = PDU_HDR_MAGIC_VALUE;
        m_buffer[PDU_HDR_VERSION] = PDU_CURRENT_VERSION;
        m_buffer[PDU_HDR_CMD] = command.value();
        // Records the start offset so the receiver's parse knows where properties begin.
        m_buffer[PDU_HDR_PROPERTIES_OFFSET] = PDU_HDR_MAX_LENGTH;
        clearBuiltinProperties();
    }

    /**
     * Construct a PDU from a received datagram packet.
     */
    DiscoveryPDU( DatagramPacket pdu) throws DiscoveryException
    {
        // Captured before the length check so the error message can name the sender.
        m_sourceAddress = pdu.getAddress().toString();
        if (pdu.getLength() != PDU_SIZE) throw new DiscoveryException( MessageFormat.format(DiscoveryMessageBundle.PROTOCOL_ERROR, "Discarding invalid length PDU [" + pdu.getLength() + " received from " + m_sourceAddress)); //$NON-NLS-1$
        m_buffer = new byte[PDU_SIZE];
        clearBuiltinProperties();
        // Copying means later changes to the packet's array do not alter this PDU.
        System.arraycopy( pdu.getData(), 0, m_buffer, 0, PDU_SIZE);
        parse();
    }

    /**
     * Construct a PDU received from a non-blocking socket call
     */
    DiscoveryPDU( SocketAddress sourceAddress, ByteBuffer pdu) throws DiscoveryException
    {
        m_sourceAddress = sourceAddress.toString();
        // The length check is only an assertion here, and the copy reads from index 0 of the
        // backing array rather than from the buffer's position, so callers must pass a buffer
        // whose data starts at the array's beginning.
        assert pdu.remaining() == PDU_SIZE : pdu.remaining();
        m_buffer = new byte[PDU_SIZE];
        clearBuiltinProperties();
        System.arraycopy( pdu.array(), 0, m_buffer, 0, PDU_SIZE);
        parse();
    }

    /**
     * Return the request ID
     */
    String getRequestId()
    {
        return m_requestId;
    }

    /**
     * Return the service name.
     */
    String getServiceName()
    {
        return m_serviceName;
    }

    /**
     * Return the service type.
     */
    String getServiceType()
    {
        return m_serviceType;
    }

    /**
     * Return the service address.
     */
    String getServiceAddress()
    {
        return m_serviceAddress;
    }

    /**
     * Return true if the command in the PDU is a response, false otherwise.
     */
    boolean isResponse()
    {
        byte cmd = getCmd();
        // True for command codes 4 through 7; any unknown code counts as a request.
        return (((cmd == CMD_DISCOVER_SERVICES_RESPONSE)) ||
                ((cmd == CMD_DISCOVER_PROPERTY_NAMES_RESPONSE)) ||
                ((cmd == CMD_GET_PROPERTY_RESPONSE)) ||
                ((cmd == CMD_GET_PROPERTY_FRAGMENT_RESPONSE)));
    }

    /**
     * Return the names of the dynamic properties.
     */
    List<String> getDynamicPropertyNames()
    {
        // Returns a new list, so callers can modify it without touching the PDU; order follows the
        // HashMap and is unspecified.
        return new ArrayList<>( m_dynamicProperties.keySet());
    }

    /**
     * Return the value of a dynamic property.
     */
    String getDynamicProperty( String propertyName)
    {
        // Null when no dynamic property of that name was parsed.
        return m_dynamicProperties.get( propertyName);
    }

    /**
     * Return the current property fragment.
     */
    DiscoveryPDUPropertyFragment getPropertyFragment()
    {
        // Only meaningful for fragment responses; for any other command m_fragment is null.
        assert getCmd() == CMD_GET_PROPERTY_FRAGMENT_RESPONSE : (int) getCmd();
        return m_fragment;
    }

    /**
     * Package protected.
     */
    final byte[] getPDU()
    {
        // Returns the live buffer, so bytes appended after this call are visible through the
        // returned array.
        return m_buffer;
    }

    /**
     * Add a request ID to the PDU.
     */
    void setRequestID( String requestId) throws DiscoveryException
    {
        setBuiltinProperty( PROPERTY_REQUEST_ID, requestId);
    }

    /**
     * Add the requested property name to the PDU.
     */
    void setRequestedPropertyName( String propertyName) throws DiscoveryException
    {
        setBuiltinProperty( PROPERTY_REQUESTED_PROPERTY_NAME, propertyName);
    }

    /**
     * Add a builtin property to the PDU.
     */
    void setBuiltinProperty( byte property, String value) throws DiscoveryException
    {
        // getBytes throws DiscoveryException for values over 255 encoded bytes, before any buffer
        // change.
        final byte[] bytes = getBytes(value);
        final int length = bytes.length;
        // These checks run only with assertions enabled; without them, an empty value writes a
        // zero-length record and a 255-byte value is accepted.
        assert length != 0 : "0 length value for builtin property " + property; //$NON-NLS-1$
        assert length < MAXIMUM_PROPERTY_LENGTH : "value too large for builtin property: " + property + "=" + value; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Three overhead bytes: type tag, property id and value length.
        int propertyBookkeepingLength = 3;
        // Example: with m_dataSize 5 and a 10-byte value, 5 + 10 + 3 = 18 fits in 512; the record
        // fills bytes 5 to 17 and m_dataSize becomes 18.
        if (m_dataSize + length + propertyBookkeepingLength > PDU_SIZE) throw new DiscoveryException( "Property size overflow with value " + value); //$NON-NLS-1$
        m_buffer[m_dataSize++] = PROPERTY_TYPE_BUILTIN;
        m_buffer[m_dataSize++] = property;
        // The cast stores 128 to 254 as negative bytes; parse masks with 0xff to recover them.
        m_buffer[m_dataSize++] = (byte)length;
        System.arraycopy( bytes, 0, m_buffer, m_dataSize, length);
        m_dataSize += length;
        assert m_dataSize <= PDU_SIZE: m_dataSize;
        // The header count is updated only after the record is fully written, so a thrown overflow
        // leaves the count unchanged.
        incrementNumProperties();
    }

    /**
     * Add a dynamic property to the PDU.
     */
    void setDynamicProperty( String name, String value) throws DiscoveryException
    {
        byte[] nameBytes = getBytes( name);
        assert nameBytes.length != 0 : "0 length value for dynamic property name " + name; //$NON-NLS-1$
        assert nameBytes.length < MAXIMUM_PROPERTY_LENGTH : nameBytes.length;
        byte[] valueBytes = getBytes( value);
        assert valueBytes.length != 0 : "0 length value for dynamic property value " + value; //$NON-NLS-1$
        assert valueBytes.length < MAXIMUM_PROPERTY_LENGTH : valueBytes.length;
        // Three overhead bytes: type tag, name length and value length.
        int propertyBookkeepingLength = 3;
        // Example: at m_dataSize 18, a 4-byte name and 6-byte value need 18 + 4 + 6 + 3 = 31
        // bytes, leaving m_dataSize at 31.
        if (m_dataSize + nameBytes.length + valueBytes.length + propertyBookkeepingLength > PDU_SIZE) throw new DiscoveryException( "Property size overflow with property " + name); //$NON-NLS-1$
        int length = nameBytes.length;
        m_buffer[m_dataSize++] = PROPERTY_TYPE_DYNAMIC;
        m_buffer[m_dataSize++] = (byte)length;
        System.arraycopy( nameBytes, 0, m_buffer, m_dataSize, length);
        m_dataSize += length;
        length = valueBytes.length;
        m_buffer[m_dataSize++] = (byte)length;
        System.arraycopy( valueBytes, 0, m_buffer, m_dataSize, length);
        m_dataSize += length;
        incrementNumProperties();
    }

    private byte[] getBytes( String value) throws DiscoveryException
    {
        // The limit is on encoded bytes, not characters; a non-ASCII character such as é takes two
        // bytes.
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAXIMUM_PROPERTY_LENGTH) throw new DiscoveryException( "property name or value too large: " + value); //$NON-NLS-1$
        return bytes;
    }

    @Override
    public String toString()
    {
        return dumpPDU();
    }

    private String getRequestedPropertyName()
    {
        return m_requestedPropertyName;
    }

    private void clearBuiltinProperties()
    {
        m_serviceName = ""; //$NON-NLS-1$
        m_serviceType = ""; //$NON-NLS-1$
        m_serviceAddress = ""; //$NON-NLS-1$
        m_requestedPropertyName = ""; //$NON-NLS-1$
        m_requestId = ""; //$NON-NLS-1$
    }

    private void incrementNumProperties()
    {
        // The count is a signed byte; the assertion catches only a wrap from -1 back to 0.
        byte numProperties = m_buffer[PDU_HDR_NUM_PROPERTIES];
        numProperties++;
        assert numProperties != 0;
        m_buffer[PDU_HDR_NUM_PROPERTIES] = numProperties;
    }

    private void parse() throws DiscoveryException
    {
        // The magic is checked before any offsets from the buffer are trusted.
        if (getHeaderMagic() != PDU_HDR_MAGIC_VALUE)
        {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.PROTOCOL_ERROR, "Invalid header in discovery PDU received from " + m_sourceAddress + dumpPDURaw())); //$NON-NLS-1$
        }
        // Read as a signed byte, so a header value above 127 becomes negative and the first
        // requireAvailable rejects it.
        int offset = getPropertiesOffset();
        int numProperties = getNumProperties(); // Int to prevent sign arithmetic in the for loop
        assert numProperties >= 0 : numProperties;
        for (int i=0; i<numProperties; i++)
        {
            // Each read is bounds-checked first, so a malformed length or count produces a
            // DiscoveryException rather than an index exception.
            requireAvailable( offset, 1);
            final byte propertyType = m_buffer[offset++];
            switch (propertyType)
            {
                case PROPERTY_TYPE_BUILTIN:
                {
                    requireAvailable( offset, 2);
                    byte property = m_buffer[offset++];
                    // Only an assertion; with assertions off, any unrecognised id reaches the
                    // final branch of setParsedBuiltinProperty and is stored as the request id.
                    assert property < PROPERTY_MAX_BUILTIN_PROPERTY : (int) property;
                    // Masking turns the signed byte into 0 to 255, e.g. byte -56 becomes length
                    // 200.
                    int length = m_buffer[offset++] & 0xff;
                    requireAvailable( offset, length);
                    final String value = new String( m_buffer, offset, length, UTF8_CHARSET);
                    offset += length;
                    setParsedBuiltinProperty( property, value);
                    break;
                }
                case PROPERTY_TYPE_DYNAMIC:
                {
                    requireAvailable( offset, 1);
                    int length = m_buffer[offset++] & 0xff;
                    requireAvailable( offset, length);
                    final String name = new String( m_buffer, offset, length, UTF8_CHARSET);
                    offset += length;
                    requireAvailable( offset, 1);
                    length = m_buffer[offset++] & 0xff;
                    requireAvailable( offset, length);
                    final String value = new String( m_buffer, offset, length, UTF8_CHARSET);
                    offset += length;
                    setParsedDynamicProperty( name, value);
                    break;
                }
                default:
                {
                    // Every tag other than builtin or dynamic lands here and is decoded as a
                    // large-property fragment.
                    assert propertyType == PROPERTY_TYPE_DYNAMIC_LARGE : (int) propertyType;

                    // Parse the property name
                    requireAvailable( offset, 1);
                    int length = m_buffer[offset++] & 0xff;
                    requireAvailable( offset, length);
                    final String name = new String( m_buffer, offset, length, UTF8_CHARSET);
                    offset += length;

                    // Parse the dynamic fragment information
                    requireAvailable( offset, 3);
                    // Three bytes follow the name: total fragments, this fragment's number and the
                    // value length, all unsigned 0 to 255.
                    final int numFragments = m_buffer[offset++] & 0xff;
                    final int fragmentNum = m_buffer[offset++] & 0xff;

                    // Parse the property value fragment
                    length = m_buffer[offset++] & 0xff;
                    requireAvailable( offset, length);
                    final String value = new String( m_buffer, offset, length, UTF8_CHARSET);
                    offset += length;
                    // Each large record replaces m_fragment, so if a PDU held several, only the
                    // last is kept.
                    setParsedDynamicPropertyFragment( name, value, numFragments, fragmentNum);
                    break;
                }
            }
        }
    }

    private void requireAvailable( int offset, int length) throws DiscoveryException
    {
        // Rejects a zero or negative offset (from a signed header byte) and any span past the
        // buffer end; e.g. offset 510 with length 5 gives 515 > 512 and throws.
        if (offset <= 0 || length < 0 || offset + length > m_buffer.length)
        {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.PROTOCOL_ERROR, "Invalid property layout in discovery PDU received from " + m_sourceAddress + dumpPDURaw())); //$NON-NLS-1$
        }
    }

    /**
     * Maps a builtin id to its field; a repeated id overwrites the earlier value.
     */
    private void setParsedBuiltinProperty( byte property, String value)
    {
        if (property == DiscoveryPDU.PROPERTY_SERVICE_NAME)
        {
            m_serviceName = value;
        }
        else if (property == DiscoveryPDU.PROPERTY_SERVICE_TYPE)
        {
            m_serviceType = value;
        }
        else if (property == DiscoveryPDU.PROPERTY_SERVICE_ADDRESS)
        {
            m_serviceAddress = value;
        }
        else if (property == DiscoveryPDU.PROPERTY_REQUESTED_PROPERTY_NAME)
        {
            m_requestedPropertyName = value;
        }
        else
        {
            assert property == DiscoveryPDU.PROPERTY_REQUEST_ID : (int) property;
            m_requestId = value;
        }
    }

    private void setParsedDynamicProperty( String name, String value)
    {
        // Duplicate names are caught only with assertions enabled; otherwise the later value
        // replaces the earlier one.
        assert !m_dynamicProperties.containsKey( name) : name;
        m_dynamicProperties.put( name, value);
    }

    private void setParsedDynamicPropertyFragment( String name, String value, int totalFragments, int fragmentNum)
    {
        // A fragment is expected to be the only property in its PDU, so no plain dynamic
        // properties should have been parsed before it.
        assert m_dynamicProperties.size() == 0 : m_dynamicProperties.size();
        m_fragment = new DiscoveryPDUPropertyFragment( name, value, totalFragments, fragmentNum);
    }

    private byte getHeaderMagic()
    {
        return m_buffer[DiscoveryPDU.PDU_HDR_MAGIC];
    }

    byte getCmd()
    {
        return m_buffer[DiscoveryPDU.PDU_HDR_CMD];
    }

    private byte getVersion()
    {
        return m_buffer[DiscoveryPDU.PDU_HDR_VERSION];
    }

    private byte getPropertiesOffset()
    {
        return m_buffer[DiscoveryPDU.PDU_HDR_PROPERTIES_OFFSET];
    }

    private byte getNumProperties()
    {
        return m_buffer[DiscoveryPDU.PDU_HDR_NUM_PROPERTIES];
    }

    /**
     * Human-readable command names used only by dumpPDU.
     */
    private String getCmdName()
    {
        final byte cmd = getCmd();
        if (cmd == DiscoveryPDU.CMD_DISCOVER_SERVICES_REQUEST)
        {
            return "DiscoverServicesRequest";
        }
        else if (cmd == DiscoveryPDU.CMD_DISCOVER_PROPERTY_NAMES_REQUEST)
        {
            return "DiscoverPropertyNamesRequest";
        }
        else if (cmd == DiscoveryPDU.CMD_GET_PROPERTY_REQUEST)
        {
            return "GetPropertyRequest";
        }
        else if (cmd == DiscoveryPDU.CMD_DISCOVER_SERVICES_RESPONSE)
        {
            return "DiscoverServicesResponse";
        }
        else if (cmd == DiscoveryPDU.CMD_DISCOVER_PROPERTY_NAMES_RESPONSE)
        {
            return "DiscoverPropertyNamesResponse";
        }
        else if (cmd == DiscoveryPDU.CMD_GET_PROPERTY_RESPONSE)
        {
            return "GetPropertyResponse";
        }
        else if (cmd == DiscoveryPDU.CMD_GET_PROPERTY_FRAGMENT_RESPONSE)
        {
            return "GetPropertyFragmentResponse";
        }
        return "Unknown cmd " + cmd;
    }

    /**
     * Colon-separated summary: magic, version, command, count and builtin values, then each
     * dynamic pair as name=value and any fragment as total:number:name=value.
     */
    String dumpPDU()
    {
        StringBuilder pdu = new StringBuilder();
        // %x formats a negative byte as unsigned, so the magic prints as a5.
        pdu.append( String.format( "%2x", getHeaderMagic())); //$NON-NLS-1$
        pdu.append(':');
        pdu.append( getVersion());
        pdu.append(':');
        pdu.append( getCmdName());
        pdu.append(':');
        pdu.append( getNumProperties());
        pdu.append(':');
        pdu.append( getRequestId());
        pdu.append(':');
        pdu.append( getServiceName());
        pdu.append(':');
        pdu.append( getServiceType());
        pdu.append(':');
        pdu.append( getServiceAddress());
        pdu.append(':');
        pdu.append( getRequestedPropertyName());
        for (Map.Entry<String, String> entry : m_dynamicProperties.entrySet())
        {
            pdu.append(':');
            pdu.append( entry.getKey());
            pdu.append('=');
            pdu.append( entry.getValue());
        }
        if (m_fragment != null)
        {
            pdu.append(':');
            pdu.append( m_fragment.getTotalFragments());
            pdu.append(':');
            pdu.append( m_fragment.getFragmentNumber());
            pdu.append(':');
            pdu.append( m_fragment.getName());
            pdu.append('=');
            pdu.append( m_fragment.getValue());
        }
        return pdu.toString();
    }

    /**
     * Hex dump of the whole buffer, sixteen bytes per line, appended to protocol error messages.
     */
    private String dumpPDURaw()
    {
        StringBuilder pdu = new StringBuilder();
        for (int index=0; index<m_buffer.length; index++)
        {
            // A newline starts each sixteen-byte row, including the first, so the dump begins on
            // its own line after the message text.
            if (index % 16 == 0) pdu.append('\n'); else pdu.append(' ');
            pdu.append( String.format( "%02x", m_buffer[index])); //$NON-NLS-1$
        }
        pdu.append('\n');
        return pdu.toString();
    }
}
