package app.basic.runtime;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.HeaderTokenizer;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.NewsAddress;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

/**
 * A helper class used to send email messages.
 */
public class SmtpMailer extends Authenticator
{
    /**
     * Defaults target an SMTP server reached over implicit TLS on port 465; the port and sslPort
     * fields are sent as separate properties, so both must change together.
     */
    public String host = "smtp.gmail.com";
    public String port = "465";
    public String sslPort = "465";
    public String user = "";
    public String password = "";
    /**
     * Every attachFile call appends a body part here; send adds the text part to a copy, so a
     * second send on the same instance carries the attachments but not the earlier text part.
     */
    public Multipart transport;
    public String fromAddress = "";
    public String[] recipients;
    public String subject = "";
    public String body = "";
    public boolean debug = false;
    public boolean auth = true;

    public SmtpMailer(){
        super();

        transport = new MimeMultipart();

        // Install a MailcapCommandMap when none exists yet, because the cast below would fail on a
        // null default map.
        if (CommandMap.getDefaultCommandMap() == null) {
            CommandMap.setDefaultCommandMap(new MailcapCommandMap());
        }
        MailcapCommandMap mailcapMap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        // Registering these handlers lets DataHandler write text, multipart and nested message
        // content when the message is serialised.
        mailcapMap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mailcapMap.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mailcapMap.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mailcapMap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mailcapMap.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");

        // Under a security manager, replacing the default map is only refused when CommandMap and
        // MailcapCommandMap come from different class loaders.
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            try {
                security.checkSetFactory();
            } catch (SecurityException ex) {
                if (CommandMap.class.getClassLoader() != MailcapCommandMap.class.getClassLoader()){
                    throw ex;
                }
            }
        }
        CommandMap.setDefaultCommandMap(mailcapMap);
    }
    
    /**
     * Attach a file to the email message to be sent
     * @param path is the file path
     * @throws MessagingException 
     */
    public void attachFile(String path) throws MessagingException {
        // we need an intermediate MIME Body Part in order to set the filename
        MimeBodyPart attachmentPart = new MimeBodyPart();
        // set the attachment to the required file
        FileDataSource file = new FileDataSource(path);
        // The data handler is assigned directly, and the cached content and content headers are
        // dropped, so the type is taken from the file rather than from an earlier setting.
        attachmentPart.setDataHandler(new DataHandler( file ));
        // reset the cached content and the content headers
        attachmentPart.removeHeader("Content-Type");
        attachmentPart.removeHeader("Content-Transfer-Encoding");
        // encode the filename if required
        String tempFileName = file.getName();
        // The file name is encoded as a MIME word only when MimeBodyPart says file names should be
        // encoded.
        if (Boolean.getBoolean("mail.mime.encodefilename") && path != null) {
            try {
                tempFileName = MimeUtility.encodeText(tempFileName, null, null);
            } catch (UnsupportedEncodingException ex) {
                throw new MessagingException("Can't encode filename", ex);
            }   
        }
        // set the content-disposition header to the filename
        // if possible, maintaining any other disposition parameters
        String filename = tempFileName;
        // An existing Content-Disposition is reused so that its parameters survive; if there is
        // none, "attachment" is used.
        String dispositionHeader = attachmentPart.getHeader("Content-Disposition", null);

        if (dispositionHeader == null) {
            dispositionHeader = "attachment";
        }

        HeaderTokenizer tokenizer = new HeaderTokenizer(dispositionHeader, "()<>@,;:\\\"\t []/?=");
        HeaderTokenizer.Token token = tokenizer.next();

        // The first token must be an atom (type -1), otherwise the disposition header is malformed
        // and a ParseException is thrown.
        if (token.getType() != HeaderTokenizer.Token.ATOM) {
            throw new ParseException();
        }

        String disposition = token.getValue();
        // Everything after the disposition token is parsed as the parameter list, and filename is
        // then added to it or overwritten.
        String remainder =  tokenizer.getRemainder();
        
        ParameterList dispositionParams =  remainder != null ? new ParameterList(remainder) : null;

        if (dispositionParams == null) {
            dispositionParams = new ParameterList();
        }
        dispositionParams.set("filename", filename);

        String dispositionValue;

        if (disposition == null) {
            dispositionValue = null;
        } else {
            StringBuffer stringbuffer = new StringBuffer(disposition);
            // The parameter list is folded at an offset of 21 plus the disposition length, which
            // is the column where parameters start after "Content-Disposition: ". For "attachment"
            // that is 21 + 10 = 31.
            stringbuffer.append(dispositionParams.toString(21 + stringbuffer.length()));
            dispositionValue = stringbuffer.toString();
        }

        attachmentPart.setHeader("Content-Disposition", dispositionValue);

        // The Content-Type headers were removed above, so type is normally null here and this
        // branch leaves the header unchanged.
        if (!"false".equalsIgnoreCase(System.getProperty("mail.mime.setcontenttypefilename"))) {
            // set the type to match the filename
            // Check the content-type
            String filetype = null;
            String type = attachmentPart.getHeader("Content-Type", null);
            // if set, get the filetype
            if (type != null) {
                try {
                    HeaderTokenizer typeTokenizer = new HeaderTokenizer(type, "()<>@,;:\\\"\t []/?=");
                    HeaderTokenizer.Token typeToken = typeTokenizer.next();
                    if (typeToken.getType() != HeaderTokenizer.Token.ATOM) {
                        throw new ParseException();
                    }

                    type = typeToken.getValue();
                    // The media type must be atom '/' atom; any other token sequence skips the
                    // rewrite through the ignored ParseException.
                    if ((char) typeTokenizer.next().getType() != '/') {
                        throw new ParseException();
                    }

                    typeToken = typeTokenizer.next();
                    if (typeToken.getType() != HeaderTokenizer.Token.ATOM) {
                        throw new ParseException();
                    }

                    String subtype = typeToken.getValue();
                    String typeRemainder = typeTokenizer.getRemainder();
                    
                    ParameterList typeParams = typeRemainder != null ? new ParameterList(typeRemainder) : null;

                    if (typeParams == null) {
                        typeParams = new ParameterList();
                    }
                    typeParams.set("name", filename);
                    if (type == null || subtype == null) {
                        filetype = null;
                    } else {
                        StringBuffer typeBuffer = new StringBuffer();
                        typeBuffer.append(type);
                        typeBuffer.append('/');
                        typeBuffer.append(subtype);
                        // The offset 14 matches the length of "Content-Type: ", so folding starts
                        // after the type/subtype text.
                        typeBuffer.append(typeParams.toString(14 + typeBuffer.length()));
                        filetype = typeBuffer.toString();
                    }

                    attachmentPart.setHeader("Content-Type", filetype);
                } catch (ParseException ex) {
                    // ignore it
                }
            } 
        }
        // add the file attachment
        this.transport.addBodyPart(attachmentPart);
    }
    /**
     * Constructor
     * @param username
     * @param password 
     */
    public SmtpMailer(String username, String password)
    {
        // Unlike the no-argument constructor, this one assumes getDefaultCommandMap returns a
        // MailcapCommandMap.
        super();

        transport = new MimeMultipart();

        MailcapCommandMap mailcapMap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mailcapMap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mailcapMap.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mailcapMap.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mailcapMap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mailcapMap.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");

        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            try {
                security.checkSetFactory();
            } catch (SecurityException ex) {
                if (CommandMap.class.getClassLoader() != MailcapCommandMap.class.getClassLoader()){
                    throw ex;
                }
            }
        }
        CommandMap.setDefaultCommandMap(mailcapMap);

        this.user = username;
        this.password = password;
    }
    /**
     * Used to send the email message
     * @return true when the message was handed to the transport, false if a required setting is missing
     */
    public boolean send()
            throws MessagingException
    {
        // the system properties
        Properties properties = new Properties();
        
        // debugging
        if (debug) {
            // These are per-session properties, so they never change the JVM system properties.
            properties.put("mail.debug", "true");
        }

        // smtp host
        properties.put("mail.smtp.host", this.host);
        // authentication?
        if (auth) properties.put("mail.smtp.auth", "true");
       
        // smtp port
        properties.put("mail.smtp.port", this.port);
        // The SSL socket factory with fallback off makes the connection use TLS from the start,
        // with no fallback to plain sockets.
        properties.put("mail.smtp.socketFactory.port", this.sslPort);
        properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        properties.put("mail.smtp.socketFactory.fallback", "false");

        // check we have all the required settings; the account is needed only with auth
        if (auth && (this.user.equals("") || this.password.equals(""))
                || recipients == null || recipients.length < 1 || this.fromAddress.equals("")
                || this.subject.equals("") || this.body.equals("")) {
            return false;
        }
        
        // the mail session
        Session session = Session.getInstance(properties, this);
        // create the message
        MimeMessage theMessage = new MimeMessage(session);
        
        // set the from address
        String from = new InternetAddress(this.fromAddress).toString();
        theMessage.setHeader("From", from);
        // the recipient addresses
        InternetAddress[] toAddresses = new InternetAddress[recipients.length];
        for (int n=0; n<recipients.length; n++) {
            toAddresses[n] = new InternetAddress(recipients[n]);
        }
        // TO (recipients)
        Message.RecipientType recipientType = Message.RecipientType.TO;
        
        
        // The recipient type is always TO, so the newsgroup branch is never taken here.
        if (recipientType == MimeMessage.RecipientType.NEWSGROUPS) {
            if (toAddresses.length == 0) {
                theMessage.removeHeader("Newsgroups");
            } else {
                // get the string version of the addresses
                String newsgroups = null;
                // the length
                int length;
                if ((length = toAddresses.length) != 0) {
                    StringBuffer buffer = new StringBuffer(((NewsAddress) (Object) toAddresses[0]).getNewsgroup());
                    for (int j = 1; j < length; j++) {
                        buffer.append(",");
                        buffer.append(((NewsAddress) (Object) toAddresses[j]).getNewsgroup());
                    }
                    newsgroups = buffer.toString();
                }
                theMessage.setHeader("Newsgroups", newsgroups);
            }
        } else {
            String header = recipientType.toString();
            // InternetAddress.toString joins the addresses with commas.
            String value = InternetAddress.toString(toAddresses);

            if (value == null) {
                theMessage.removeHeader(header);
            } else {
                theMessage.setHeader(header, value);
            }
        }

        // SUBJECT
        if (this.subject == null) {
            theMessage.removeHeader("Subject");
        } else {
            String encodedSubject;

            try {
                // The encoded subject is folded starting at column 9, the length of "Subject: ".
                encodedSubject = MimeUtility.fold(9, MimeUtility.encodeText(this.subject, null, null));
            } catch (UnsupportedEncodingException ex) {
                throw new MessagingException("Encoding error", ex);
            }

            theMessage.setHeader("Subject", encodedSubject);
        }
        // Date.
        theMessage.setSentDate(new Date());

        MimeBodyPart textPart = new MimeBodyPart();
        // The charset is us-ascii for all-ASCII text; otherwise the platform's default MIME
        // charset is used.
        textPart.setText(this.body);
        // The text part goes into a copy of the attachments, so a later send does not add it again.
        Multipart parts = new MimeMultipart();
        for (int i = 0; i < this.transport.getCount(); i++) {
            parts.addBodyPart(this.transport.getBodyPart(i));
        }
        parts.addBodyPart(textPart);
        
        theMessage.setContent(parts);
        // update the message headers before sending
        theMessage.saveChanges();
        
        // the destination addresses
        Address[] addresses = theMessage.getAllRecipients();
        // no recipients?
        if (addresses == null || addresses.length == 0) {
            throw new SendFailedException("No recipient addresses");
        }

        // the addresses sorted by protocol
        Hashtable addressesByType = new Hashtable();
        // the unsent addresses
        Vector invalid = new Vector();
        Vector validSent = new Vector();
        Vector validUnsent = new Vector();

        // sort the address types into different protocols
        for (int i = 0; i < addresses.length; i++) {
            // is this protocol already present?
            if (addressesByType.containsKey(addresses[i].getType())) {
                ((Vector) addressesByType.get(addresses[i].getType())).addElement(
                        addresses[i]);
            } else {
                Vector group = new Vector();
                group.addElement(addresses[i]);
                addressesByType.put(addresses[i].getType(), group);
            }
        }
        
        // the number of different protocols
        int protocolCount = addressesByType.size();
        // do we have any valid protocols
        if (protocolCount == 0) {
            throw new SendFailedException("No recipient addresses");
        } else {
            boolean sendFailed = false;

            Address[] addressArray;
            Session mailSession = session;
            if (mailSession == null) {
                Properties props = System.getProperties();
                mailSession = Session.getDefaultInstance(props, null);
            }
            // get an array of addresses
            Transport transport = null;
            
            // With a single protocol, any exception from connect or send propagates directly; the
            // finally block always closes the transport.
            if (protocolCount == 1) {
                // try to send it
                transport = mailSession.getTransport(addresses[0]);
                try {
                    transport.connect();
                    // send the email
                    transport.sendMessage(theMessage, addresses);
                } finally {
                    transport.close();
                }
                return true;
            } else {
                // more than one protocol so collect the exceptions
                Enumeration groups = addressesByType.elements();
                MessagingException chainedEx = null;

                while (groups.hasMoreElements()) {
                    Vector protocolAddresses = (Vector) groups.nextElement();
                    addressArray = new Address[protocolAddresses.size()];
                    protocolAddresses.copyInto(addressArray);
                    // send the message to a single protocol
                    transport = mailSession.getTransport(addressArray[0]);
                    // When no transport can be found, every address in that group counts as
                    // invalid and the group is skipped instead of failing.
                    if (transport == null) {
                        // no transport for this protocol: the addresses count as invalid
                        for (int i = 0; i < addressArray.length; i++) {
                            invalid.addElement(addressArray[i]);
                        }
                        // get next one
                        continue;
                    }
                    // send the message to this protocol
                    // could be a number of addresses
                    try {
                        transport.connect();
                        transport.sendMessage(theMessage, addressArray);
                        // keep track of any protocol errors
                    } catch (SendFailedException snfex) {
                        // Exceptions from several protocols are chained onto the first one, and
                        // the invalid, sent and unsent addresses are collected from each
                        // SendFailedException.
                        sendFailed = true;
                        if (chainedEx == null) {
                            chainedEx = snfex;
                        } else {
                            chainedEx.setNextException(snfex);
                        }

                        Address[] reported = snfex.getInvalidAddresses();

                        if (reported != null) {
                            for (int i = 0; i < reported.length; i++) {
                                invalid.addElement(reported[i]);
                            }
                        }

                        // the addresses that were sent to
                        reported = snfex.getValidSentAddresses();

                        if (reported != null) {
                            for (int i = 0; i < reported.length; i++) {
                                validSent.addElement(reported[i]);
                            }
                        }
                        // the valid addresses that were not sent to
                        reported = snfex.getValidUnsentAddresses();
                        if (reported != null) {
                            for (int i = 0; i < reported.length; i++) {
                                validUnsent.addElement(reported[i]);
                            }
                        }
                    } catch (MessagingException mex) {
                        sendFailed = true;
                        if (chainedEx == null) {
                            chainedEx = mex;
                            // we're effectively adding the next exception to the
                            // tail of the chain
                        } else {
                            chainedEx.setNextException(mex);
                        }
                    } finally {
                        // close the connection
                        transport.close();
                    }
                }

                // nothing failed and no address was left out
                if (!sendFailed
                        && invalid.size() == 0
                        && validUnsent.size() == 0) {
                    return true;
                } else {
                    // throw an exception containing all the aggregated information
                    Address[] invalidArray = null;
                    Address[] validSentArray = null;
                    Address[] validUnsentArray = null;
                    // report the invalid addresses
                    if (invalid.size() > 0) {
                        invalidArray = new Address[invalid.size()];
                        invalid.copyInto(invalidArray);
                    }
                    // and the valid addresses that were sent to
                    if (validSent.size() > 0) {
                        validSentArray = new Address[validSent.size()];
                        validSent.copyInto(validSentArray);
                    }
                    // and the valid unsent addresses
                    if (validUnsent.size() > 0) {
                        validUnsentArray = new Address[validUnsent.size()];
                        validUnsent.copyInto(validUnsentArray);
                    }
                    // The aggregate failure reports addresses that were sent, valid but unsent,
                    // and invalid, in the order the SendFailedException constructor expects; empty
                    // groups are passed as null.
                    throw new SendFailedException("Sending failed",
                            chainedEx, validSentArray, validUnsentArray, invalidArray);
                }
            }
        }
    }

    /**
     * Supplies the account credentials when the server asks for authentication.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // The values are read each time the server asks, so later changes to user or password
        // apply to the next send.
        return new PasswordAuthentication(this.user, this.password);
    }
}
