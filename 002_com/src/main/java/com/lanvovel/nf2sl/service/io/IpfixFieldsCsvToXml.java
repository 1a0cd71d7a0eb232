/*
 * Command-line converter that reads IPFIX information elements from a CSV file and prints them as
 * a fieldsDefinition XML document on standard output. main checks for exactly one argument.
 * readFieldDefinition then turns each CSV record into a FieldElement, using the static types table
 * to map the IPFIX type name to a type code and byte length. Finally JaxbFieldDefWriter marshals
 * the collected list. Records with an unknown type or a non-numeric id are reported on standard
 * error and skipped, so the output can hold fewer fields than the file has rows.
 */
package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.exception.TemplateIOException;
import com.lanvovel.nf2sl.service.util.CSVUtils;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class IpfixFieldsCsvToXml {

    /**
     * IPFIX abstract data type name to target type code and length in bytes; length 0 marks a
     * variable-length type such as string or octetArray. The static block below fills it before
     * any lookup.
     */
    static Map<String, Type> types = new HashMap<>();

    static {
        types.put("octetArray", new Type("byte_array", 0));
        types.put("unsigned8", new Type("ubyte", 1));
        types.put("unsigned16", new Type("uint16", 2));
        types.put("unsigned32", new Type("uint32", 4));
        types.put("unsigned64", new Type("uint64", 8));
        types.put("signed8", new Type("byte", 1));
        types.put("signed16", new Type("int16", 2));
        types.put("signed32", new Type("int32", 4));
        types.put("signed64", new Type("int64", 8));
        // Floating-point types get no numeric target code and are kept as raw bytes of their IPFIX
        // width, 4 or 8.
        types.put("float32", new Type("byte_array", 4));
        types.put("float64", new Type("byte_array", 8));
        types.put("boolean", new Type("bit", 1));
        types.put("macAddress", new Type("mac", 6));
        types.put("string", new Type("string", 0));
        // All four timestamp precisions share one 8-byte int64 code, so the precision is not
        // carried in the type.
        types.put("dateTimeSeconds", new Type("int64", 8));
        types.put("dateTimeMilliseconds", new Type("int64", 8));
        types.put("dateTimeMicroseconds", new Type("int64", 8));
        types.put("dateTimeNanoseconds", new Type("int64", 8));
        types.put("ipv4Address", new Type("ipv4", 4));
        types.put("ipv6Address", new Type("ipv6", 16));
        types.put("basicList", new Type("byte_array", 0));
        types.put("subTemplateList", new Type("byte_array", 0));
        types.put("subTemplateMultiList", new Type("byte_array", 0));
    }

    public static void main(String[] args) throws IOException, JAXBException, TemplateIOException {
        // Any argument count other than one prints usage and ends the JVM with status 22.
        if (args.length != 1) {
            System.err.println("Usage: java " + IpfixFieldsCsvToXml.class.getName() + " <csv_file>");
            System.exit(22);
        }

        FieldsDefinition def = readFieldDefinition(args[0]);

        // The context covers FieldsDefinition alone, which is enough to marshal the root element.
        JAXBContext context = JAXBContext.newInstance(FieldsDefinition.class);
        JaxbFieldDefWriter writer = new JaxbFieldDefWriter(context);

        writer.write(System.out, def.getFields());
    }

    private static FieldsDefinition readFieldDefinition(String file) throws IOException {
        // Both the file reader and the CSV parser are closed when the method returns or throws.
        try (Reader ipfixReader = new FileReader(file);
                CSVParser csvReader = new CSVParser(ipfixReader, CSVUtils.CSV_FORMAT.withSkipHeaderRecord())) {
            List<FieldElement> elements = new ArrayList<>();
            FieldsDefinition def = new FieldsDefinition(elements);
            // One immutable list holding enterprise number 0 is shared by every element produced.
            List<Integer> eNumbers = Collections.singletonList(0);

            for (CSVRecord record : csvReader) {
                try {
                    FieldElement element = new FieldElement();

                    // Columns are read by position: 0 id, 1 name, 2 type, 5 description; columns 3
                    // and 4 are not used. A non-integer id throws NumberFormatException, caught
                    // below.
                    element.setId(Integer.parseInt(record.get(0)));
                    element.setCode(record.get(1));

                    // For example, a type column of unsigned16 gives code uint16 and length 2; a
                    // name missing from the table gives null and the row is skipped.
                    Type type = getType(record.get(2));
                    if (type == null) {
                        System.err.println("Type not found: " + record.get(2));
                        continue;
                    }

                    element.setTypeCode(type.code);
                    element.setLength(type.length);
                    element.setDescription(record.get(5));
                    element.setEnterpriseNumbers(eNumbers);
                    element.setEditable(false);
                    // Derived from the table: ipv4Address (length 4) gives false, string (length
                    // 0) gives true.
                    element.setVariableLength(type.length == 0);

                    elements.add(element);
                } catch (NumberFormatException e) {
                    System.err.println(e.getMessage());
                }
            }
            return def;
        }
    }

    private static Type getType(String type) {
        return types.get(type);
    }

    /**
     * Holder for a target type code and byte length; the class is private, and the shown code
     * creates instances only in the static block.
     */
    private static class Type {

        public String code;
        public int length;

        private Type(String code, int length) {
            this.code = code;
            this.length = length;
        }
    }
}
