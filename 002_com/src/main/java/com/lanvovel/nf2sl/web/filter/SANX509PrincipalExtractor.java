/*
 * Maps a client certificate to an X509Principal from its Subject Alternative Names. Each
 * rfc822Name entry sets the builder's name. Each otherName entry is DER-decoded, and a value under
 * the OID in UPN_OID sets the UPN; a non-null built principal is returned. If none results, a
 * certificate whose subject-DN principal is "updater" gets a fixed updater principal; otherwise
 * the result is null, as it is for any parsing exception.
 */
package com.lanvovel.nf2sl.web.filter;

import com.lanvovel.nf2sl.service.security.X509Principal;
import com.lanvovel.nf2sl.service.security.X509PrincipalBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.springframework.security.web.authentication.preauth.x509.SubjectDnX509PrincipalExtractor;
import org.springframework.security.web.authentication.preauth.x509.X509PrincipalExtractor;

public class SANX509PrincipalExtractor implements X509PrincipalExtractor {
    private static final Log log = LogFactory.getLog(SANX509PrincipalExtractor.class);
    private static final String UPN_OID = "1.3.6.1.4.1.311.20.2.3";

    /**
     * Spring's subject-DN extractor, used here only for the updater fallback check.
     */
    private final X509PrincipalExtractor dnExtractor = new SubjectDnX509PrincipalExtractor();

    @Override
    public X509Principal extractPrincipal(X509Certificate cert) {
        try {
            Collection<List<?>> san = cert.getSubjectAlternativeNames();
            if(san == null) {
                log.warn("Subject Alternative Names extension not found");
            } else {
                X509PrincipalBuilder builder = new X509PrincipalBuilder();
                for(List<?> generalName : san) {
                    // The Java API reports each general name as a two-element list, an Integer tag
                    // followed by the value; entries of any other shape are skipped.
                    if(generalName != null && generalName.size() == 2 && generalName.get(0) instanceof Number) {
                        int no = ((Number)generalName.get(0)).intValue();
                        // Tag 1 is rfc822Name, whose value is a String.
                        if(no == 1) {
                            builder.setName(generalName.get(1).toString());
                        } else if(no == 0) {
                            // Tag 0 is otherName, whose value is the DER encoding of the whole
                            // name, so it has to be parsed.
                            byte[] altName = (byte[])generalName.get(1);
                            parseASN1Object(altName, builder);
                        }
                    }
                }
                X509Principal p = builder.build();
                if(p != null) {
                    return p;
                }
            }
        } catch(Exception e) {
            String dn = cert.getSubjectDN().getName();
            log.warn("Certificate " + dn + " parse exception", e);
            return null;
        }

        // Reached when the extension is absent or the builder produced null.
        if("updater".equals(dnExtractor.extractPrincipal(cert))) {
            return new X509Principal("updater", "updater");
        } else {
            log.warn("SubjectAlternativeName RFC822Name and UserPrincipalName not found in the " +
                    cert.getSubjectDN().getName());
            return null;
        }
    }

    private void parseASN1Object(byte[] altName, X509PrincipalBuilder builder) throws IOException {
        ASN1Primitive oct = new ASN1InputStream(new ByteArrayInputStream(altName)).readObject();
        // An otherName decodes to a sequence of type OID and value; a sequence of any other size
        // is ignored.
        ASN1Sequence seq = ASN1Sequence.getInstance(oct);
        if(seq.size() != 2) {
            return;
        }
        ASN1Encodable gnOID = seq.getObjectAt(0);
        if(gnOID instanceof ASN1ObjectIdentifier) {
            String oid = ((ASN1ObjectIdentifier)gnOID).getId();
            ASN1Encodable gnValue = seq.getObjectAt(1);

            // The trace log below does not depend on this match, so every otherName OID is traced.
            if(UPN_OID.equals(oid)) {
                builder.setUPN(getASN1String(gnValue));
            }
            if(log.isTraceEnabled()) {
                log.trace(oid + ": " + getASN1String(gnValue));
            }
        } else if(log.isTraceEnabled()) {
            log.trace("Unexpected ASN.1 OID class: " + gnOID.getClass().getName());
        }
    }

    private String getASN1String(ASN1Encodable obj) {
        Object o = obj;
        // Unwraps at most ten levels of tagging, such as the explicit tag around the otherName
        // value, to reach a string; deeper nesting or a non-string value gives null.
        for(int i = 0; i < 10; ++i) {
            if(o instanceof ASN1String) {
                return ((ASN1String)o).getString();
            }
            if(o instanceof ASN1TaggedObject) {
                o = ((ASN1TaggedObject)o).getBaseObject();
            } else {
                if(log.isTraceEnabled()) {
                    log.trace("Unexpected ASN.1 string class" + o.getClass().getName());
                }
                return null;
            }
        }
        return null;
    }
}
