/*
 * Runs an admin command that reads the license usage tracing flags and, when the transport has the
 * UserTracing ability, also the list of traced users. Both entry points require the
 * LicenseUsage_tracing ability. executeCommand sends the messages, wraps the replies in a Result,
 * stores its text form as the success string and returns the Result.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsageTracingFlags;
import com.lanvebex.licensing.admin.interfaces.IUserTracing;
import com.lanvebex.licensing.data.LicenseUsageTracingFlag;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Class handling the GetLicenseUsageTracingFlagsCommand command.
 */
public class GetLicenseUsageTracingFlagsAction extends AdminAction {

   /**
    * Creates the action for the given console.
    */
   public GetLicenseUsageTracingFlagsAction(AdminConsole console) {
      super(console, "GetLicenseUsageTracingFlagsCommand");
   }

   @Override
   public boolean execute(CommandLineParser.Fragment[] fragments) {
      return executeActionAndReturn(IAdminTransport.Abilities.LicenseUsage_tracing);
   }

   /**
    * Executes this command with the provided arguments.
    * @return command result.
    */
   @Override
   public Object execute(Object[] arguments) {
      return executeAction(IAdminTransport.Abilities.LicenseUsage_tracing);
   }

   @Override
   protected Object executeCommand(Object[] arguments) throws IOException {

      // The flags message is always sent, while the user tracing message is sent only when the
      // transport reports that ability.
      Result result = new Result(master.getTransport().executeMessage(master.getMessageFactory().createGetLicenseUsageTracingFlagsMessage()));
      if (master.getTransport().hasAbility(IAdminTransport.Abilities.UserTracing)) {
         result.addUsersTracing(master.getTransport().executeMessage(master.getMessageFactory().createUserTracingMessage()));
      }
      setSuccessString(result.toString());

      return result;
   }

   /**
    * Inner class so that the text formatting can use the enclosing action's getNls and
    * lineSeparator.
    */
   public class Result {

      public Result(IGetLicenseUsageTracingFlags response) {
         this.response = response;
      }

      public void addUsersTracing(IUserTracing tracing) {
         this.userTracingResponse = tracing;
      }

      public final LicenseUsageTracingFlag[] getTracingFlags() {
         return response.getTracingFlags();
      }

      public final boolean isTracingForAll() {
         return response.isTracingForAll();
      }

      /**
       * Returns an empty list when no user tracing reply was added.
       */
      public List<String> getUsersTracing() {
         List<String> users = Collections.emptyList();
         if (userTracingResponse != null) {
            users = userTracingResponse.getUsersTracing();
         }
         return users;
      }

      /**
       * A new editor header is written whenever a flag's editor differs from the previous flag's.
       * Flags A/f1, A/f2, B/f3 give header A, f1, f2, header B, f3, while non-adjacent flags for
       * the same editor repeat its header.
       */
      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         if (isTracingForAll()) {
            sb.append(getNls("Output.ForAll.Text")).append(lineSeparator);
         } else {
            UID currentEditor = null;
            for (LicenseUsageTracingFlag flag : getTracingFlags()) {
               UID editor = flag.getEditorId();
               if (!editor.equals(currentEditor)) {
                  sb.append(getNls("Output.Editor.Text", flag.getEditorName(), editor)).append(lineSeparator);
                  currentEditor = editor;
               }
               sb.append(getNls("Output.Feature." + (flag.isActive() ? "Active" : "Inactive") + ".Text", flag.getFeature())).append(lineSeparator);
            }
         }
         if (!getUsersTracing().isEmpty()) {
            // Remove the surrounding brackets.
            StringBuilder users = new StringBuilder(String.valueOf(getUsersTracing()));
            users.deleteCharAt(0);
            users.deleteCharAt(users.length() - 1);
            sb.append(getNls("Output.Users.Text", users.toString())).append(lineSeparator);
         }
         // The trailing line separator is removed by deleting the final character and then a
         // preceding '\r' if present, which handles both "\n" and "\r\n".
         if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            if (sb.charAt(sb.length() - 1) == '\r') {
               sb.deleteCharAt(sb.length() - 1);
            }
         }
         return sb.toString();
      }
      private IGetLicenseUsageTracingFlags response;
      private IUserTracing userTracingResponse;
   }
}
