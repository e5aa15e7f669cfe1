/*
 * Reads the server's mail notification settings and renders them as localized text. The action is
 * run with the MailConfig transport ability. executeCommand sends the request and wraps the reply
 * in Result, whose getters read straight from the reply and whose toString builds the success
 * string.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetMailConfig;
import com.lanvebex.licensing.data.MailConfigEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetMailConfigAction extends AdminAction {
    public GetMailConfigAction(AdminConsole master) {
        super(master, "GetMailConfigCommand");
    }
    
    @Override
    public boolean execute(CommandLineParser.Fragment[] fragments) {
        // Passes the MailConfig ability in the position where other actions pass null.
        return executeActionAndReturn(IAdminTransport.Abilities.MailConfig);
    }
    
    @Override
    public Object execute(Object[] args) {
        return executeAction(IAdminTransport.Abilities.MailConfig);
    }
    
    @Override
    protected Object executeCommand(Object[] args) throws IOException {
        IGetMailConfig message = super.master.getMessageFactory().createGetMailConfigMessage();
        Result result = new Result(
                (IGetMailConfig) super.master.getTransport().executeMessage(message));
        setSuccessString(result.toString());
        return result;
    }

    /**
     * class containing the mail configuration and its display methods
     */
    public class Result {
        /** response containing the mail configuration */
        private IGetMailConfig response;

        /**
         * Default constructor for a Result
         * 
         * @param getMailConfigMessage
         */
        
        public Result(IGetMailConfig getMailConfigMessage) {
            // Result keeps the reply itself, so each getter reads it on demand. As an inner class,
            // Result also uses the enclosing action's getNls.
            response = getMailConfigMessage;
        }
        
        public String getSMTPServer() {
            return response.getSMTPServer();
        }

        public String getFrom() {
            return response.getFrom();
        }

        public String getRecipients() {
            return response.getRecipients();
        }

        public MailConfigEvent[] getEvents() {
            return response.getEvents();
        }

        public String getMailBodyFooter() {
            return response.getMailBodyFooter();
        }

        @Override
        public String toString() {
            // Lines come out in this order: heading, SMTP server, sender, recipients, one line per
            // event, then the body footer.
            StringBuilder res = new StringBuilder();
            res.append(getNls("Result.Text")).append(AdminAction.lineSeparator);
            res.append(getNls("Result.Smtp.Text", display(getSMTPServer(), false))).append(AdminAction.lineSeparator);
            res.append(getNls("Result.From.Text", display(getFrom(), false))).append(AdminAction.lineSeparator);
            res.append(getNls("Result.Recipients.Text", display(getRecipients(), false))).append(AdminAction.lineSeparator);
            StringBuilder res2 = new StringBuilder();
            List<String> data = new ArrayList<String>();
            // Each event becomes one line from the template Result.<eventName>.Text. The template
            // is given, in order, yes or no for active, every parameter value, the quoted subject
            // and the quoted body header. data is cleared afterwards so that events do not share
            // arguments.
            for (MailConfigEvent event : getEvents()) {
                data.add(displayBoolean(event.isActive()));
                MailConfigEvent.Parameter[] values = event.getValues();
                for (MailConfigEvent.Parameter parm : values) {
                    data.add(String.valueOf(parm.getParameterValue()));
                }
                data.add(display(event.getSubject(), true));
                // Each "/P" in the body header becomes "/Q" before formatting, and every "/Q" in
                // the formatted line is turned back into "/P", so the header's own "/P" text comes
                // out as it was.
                data.add(display(event.getBodyHeader(), true).replace("/P", "/Q"));
                res2.append(getNls("Result." + event.getEventName() + ".Text", data.toArray()).replace("/Q", "/P")).append(AdminAction.lineSeparator);
                data.clear();
            }
            // The event block goes through tabulate on its own, and again as part of the whole
            // text.
            res.append(tabulate(res2.toString())).append(AdminAction.lineSeparator);
            res.append(getNls("Result.MailBodyFooter.Text", display(getMailBodyFooter(), true)));
            return tabulate(res.toString());
        }
        
        private String display(String txt, boolean addEquotes) {
            // An empty value shows the localized undefined text instead of a blank or empty
            // quotes. Otherwise quotes are added only when asked, which is done for the subject,
            // the body header and the footer.
            return txt.isEmpty() ? getNls("Result.Undefined.Text") 
                                 : addEquotes ? "\"" + txt + "\"" : txt;
        }
        
        private final String displayBoolean(boolean b) {
            return b ? AdminAction.yesText : AdminAction.noText;  
        }
    }
}
