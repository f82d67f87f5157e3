/*
 * Builds and sends one authenticated SMTP mail. The constructor takes the login, the setters fill
 * sender, recipients, subject and body, and addAttachment appends file parts to a shared
 * multipart. send() then reads host and ports from the LoggerConfig singleton, assembles the
 * message and reports the outcome as a string rather than throwing. A failure is also written to
 * Logger at Error level with its stack trace.
 */
package com.calbetra.logger.Business.ReportIssue;

import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Description: <b>Sends one authenticated mail with a text body and file attachments over the
 * SMTP server set in LoggerConfig<b/>
 */
class MailActivation {
    private final String user;
    private final String password;
    private String[] to;
    private String from;
    private String subject;
    private String body;
    /**
     * Holds the attachment parts in the order addAttachment was called. send() later inserts the
     * text body at index 0, so attachments must be added before send() to travel with that
     * message.
     */
    private final Multipart multipart = new MimeMultipart();

    MailActivation(String user, String password) {
        this.user = user;
        this.password = password;
    }

    void set_to(String[] to) {
        this.to = to;
    }

    void set_from(String from) {
        this.from = from;
    }

    void set_subject(String subject) {
        this.subject = subject;
    }

    void setBody(String body) {
        this.body = body;
    }

    /**
     * The name shown to the recipient is the last path element, so "…/Logs/send.zip" arrives as
     * "send.zip". FileDataSource opens the file only when the message is written out, so the file
     * must still exist when send() runs.
     */
    void addAttachment(String absPath) throws MessagingException {
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new FileDataSource(absPath)));
        attachment.setFileName(new File(absPath).getName());
        multipart.addBodyPart(attachment);
    }

    /**
     * SSL on the socket factory port when one is set, else plain SMTP on the smtp port.
     *
     * @return "" when sent, otherwise the error text
     */
    String send() {
        LoggerConfig config = LoggerConfig.getInstance();
        Properties props = new Properties();
        props.put("mail.smtp.host", config.getHost());
        props.put("mail.smtp.port", config.getSmtpPort());
        props.put("mail.smtp.auth", "true");
        // An empty socket factory port selects plain SMTP on the smtp port. Otherwise the SSL
        // socket factory is used, and fallback "false" keeps a failed SSL connection from retrying
        // over a plain socket.
        if (!config.getSocketFactoryPort().isEmpty()) {
            props.put("mail.smtp.socketFactory.port", config.getSocketFactoryPort());
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
        }
        // Because mail.smtp.auth is "true", the session asks this authenticator for the stored
        // user and password when it logs in.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            // Each address is parsed separately. A malformed one throws AddressException, a
            // MessagingException, so it ends in the catch below and its text is returned instead
            // of sending.
            InternetAddress[] addressTo = new InternetAddress[to.length];
            for (int i = 0; i < to.length; i++) {
                addressTo[i] = new InternetAddress(to[i]);
            }
            message.setRecipients(Message.RecipientType.TO, addressTo);
            message.setSubject(subject);
            message.setSentDate(new Date());
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body);
            // Index 0 puts the text ahead of any attachments added earlier.
            multipart.addBodyPart(text, 0);
            message.setContent(multipart);
            // Blocks until the server accepts or rejects the message.
            Transport.send(message);
            return "";
        } catch (MessagingException e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "MailActivation", "send", e.getMessage(), e.getStackTrace());
            // The exception message can be null, so toString() supplies at least the class name.
            // The result is therefore never empty on failure, and "" always means sent.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }
}
