/*
 * Integration tests for the site's mail-sending jobs, each checking the raw text that reached the
 * local mail listener. Each test first takes the shared capture buffer from EventsIT.port25(),
 * triggers a mail through a servlet post or by running DailySummary directly, and then searches
 * the buffer for header lines and body text. The checks expect headers separated by a bare
 * newline.
 */
package com.velsanor.cms.site;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.velsanor.cms.events.DailySummary;

/**
 * The mail jobs, each delivered to the listener on 127.0.0.1:25 that the tests share, where the site sends its mail.
 */
public class MailIT {
    @Test
    public void sendEmailDeliversTheFormToTheTargets() throws Exception {
        // The buffer holds mail captured by the listener, so it is only read after the post that
        // sends.
        StringBuffer mail = EventsIT.port25();
        Site visitor = new Site();

        visitor.open("/page/1/cms_login.jsp");
        // A visitor who is not signed in sends the contact form.
        visitor.post("/servlet/send_email", "name", "Vic", "email", "vic@example.com", "subject", "Greetings", "message", "hello there");
        // The From line ends with the visitor's address, and the mail goes to
        // postmaster@localhost.
        assertTrue(mail.toString(), mail.toString().contains("vic@example.com>\nTo: postmaster@localhost\n"));
        assertTrue(mail.toString(), mail.toString().contains("Subject: Greetings\n") && mail.toString().contains("hello there"));
    }

    @Test
    public void resetPasswordMailsTheNewPasswordFromTheSite() throws Exception {
        StringBuffer mail = EventsIT.port25();
        Site admin = SecurityIT.signedIn("admin", "password");
        // Creates a user whose email address is the target of the reset notice.
        String id = SecurityIT.createUser(admin, "mail-may", "email", "may@example.com");

        // With notify set, the new password is mailed to the user.
        admin.post("/servlet/reset_password", "systemId", id, "password", "mailed1", "notify", "true");
        assertTrue(mail.toString(), mail.toString().contains("From: simplicis@localhost\nTo: may@example.com\n"));
        assertTrue(mail.toString(), mail.toString().contains("Subject: Your login information\n") && mail.toString().contains("Password: mailed1"));
    }

    @Test
    public void dailySummaryMailsTheTargets() throws Exception {
        // Must run before DailySummary is used, so that its JNDI lookups reach the site's database
        // in this JVM.
        Naming.install();
        StringBuffer mail = EventsIT.port25();
        DailySummary summary = new DailySummary();

        // as scheduler.cfg runs it
        summary.init(List.of("1", "admin@localhost"));
        // doEvent runs the job in this thread, and getException must stay null for the job to
        // count as having succeeded.
        summary.doEvent();
        assertNull(summary.getException());
        assertTrue(mail.toString(), mail.toString().contains("From: simplicis@localhost\nTo: admin@localhost\n"));
        // "Starter Web Site" is expected as the title of the application the summary covers.
        assertTrue(mail.toString(), mail.toString().contains("Subject: Daily Summary: Starter Web Site\n") && mail.toString().contains("<b>Sessions:</b> "));
    }
}
