/*
 * Rebuilds the server's V5-V6 transition pair list from "v6Id,v5User" arguments. executeCommand
 * parses the arguments and fetches the current pairs and registered V6 ids with one get message.
 * It rejects conflicting input, lays the parsed pairs over the current list, and sends the whole
 * result back in one set message. The console entry point passes the first fragment's string
 * values and reports success only when the reply's return code is 0.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetTransitionPairs;
import com.lanvebex.licensing.admin.interfaces.ISetTransitionPairs;
import com.lanvebex.licensing.data.V5V6Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SetV6V5PairsAction extends AdminAction
{
    public SetV6V5PairsAction(AdminConsole master)
    {
        super(master, "SetV6V5PairsCommand");
    }

    @Override
    public boolean isOfficial()
    {
        return false;
    }

    @Override
    public boolean execute(CommandLineParser.Fragment[] args) 
    {
        Object answer = executeAction(IAdminTransport.Abilities.TransitionPairing, (Object)args[0].getStringValues());
        // A null answer from executeAction counts as failure; otherwise the reply is cast to a
        // set-pairs message to read its code.
        return answer != null && ((ISetTransitionPairs)answer).getReturnCode() == 0;
    }

    @Override
    protected Object execute(Object[] operands) 
    {
        return executeAction(IAdminTransport.Abilities.TransitionPairing, operands[0]);
    }

    @Override
    protected Object executeCommand(Object[] operands) throws IOException
    {
        String[] pairs = (String[])operands[0];
        // Null or empty input falls through to the Error0 result at the end.
        if (pairs != null && pairs.length != 0) {
            // constructing V5-V6 couples from arguments
            List<V5V6Pair> constrainedPairs = new ArrayList<>();
            for (String arg : pairs) {
                // Splits at the first comma only, so "A1, bob" gives v6Id "A1" and v5User "bob";
                // "A1,bob,x" leaves a comma in the user part and is rejected just below.
                int sep = arg.indexOf(',');
                if (sep == -1)
                    return resultError(INVALIDDATA, getNls("Error1.Text", arg));
                V5V6Pair p = new V5V6Pair();
                p.v6Id = arg.substring(0, sep).trim();
                p.v5User = arg.substring(sep + 1).trim();
                int sep2 = p.v5User.indexOf(',');
                if (sep2 != -1)
                    return resultError(INVALIDDATA, getNls("Error1.Text", arg));
                constrainedPairs.add(p);
            }
            // retrieve and cross-check current constraints, to avoid ambiguity
            IGetTransitionPairs answer = (IGetTransitionPairs)master.getTransport().executeMessage(
                master.getMessageFactory().createGetTransitionPairsMessage());
            List<V5V6Pair> origPairs = answer.getPairs();
            for (V5V6Pair p : constrainedPairs) {
                boolean isRegistered = answer.getRegisteredV6Ids().contains(p.v6Id);
                for (V5V6Pair o : origPairs) {
                    // A different user, ignoring case, is rejected only when the current pair has
                    // status 3. The registration check runs after this loop, so for the same pair
                    // a conflict error is reported before an unregistered one.
                    if (p.v6Id.equals(o.v6Id) && !p.v5User.equalsIgnoreCase(o.v5User) && o.status == 3)
                        return resultError(INVALIDDATA, getNls("Error2.Text", p.v6Id, o.v5User));
                }
                if (!isRegistered)
                    return resultError(INVALIDDATA, getNls("Error3.Text", p.v6Id));
            }
            // produce final pair list
            List<V5V6Pair> finalPairs = new ArrayList<>();
            // compute constrained pairs
            for (V5V6Pair o : origPairs) {
                boolean done = false;
                for (V5V6Pair p : constrainedPairs) {
                    if (o.v6Id.equals(p.v6Id)) {
                        // An empty user, as from "A1,", drops the current pair for that id instead
                        // of renaming it.
                        if (p.v5User.isEmpty())
                            done = true;
                        else
                            o.v5User = p.v5User;
                        // mark the constraint as consumed
                        p.v5User = "";
                        // Blanking the user marks this constraint consumed, so the last loop skips
                        // it; any later current pair with the same id matches this constraint
                        // first and is then dropped.
                        break;
                    }
                }
                // Kept pairs must have distinct V6 ids; one duplicate aborts the whole request.
                if (!done) {
                    for (V5V6Pair p : finalPairs)
                        if (p.v6Id.equals(o.v6Id))
                            return resultError(INVALIDDATA, getNls("Error2.Text", o.v6Id, p.v5User));
                    finalPairs.add(o);
                }
            }
            // add unregistered constrained pairs
            for (V5V6Pair p : constrainedPairs) {
                // Constraints already applied to a current pair, or given with an empty user, are
                // not added again.
                if (p.v5User.isEmpty())
                    continue;
                for (V5V6Pair o : finalPairs) {
                    if (p.v6Id.equals(o.v6Id))
                        return resultError(INVALIDDATA, getNls("Error2.Text", p.v6Id, o.v5User));
                    // Users are compared ignoring case, so "Bob" and "bob" count as the same V5
                    // user.
                    if (p.v5User.equalsIgnoreCase(o.v5User))
                        return resultError(INVALIDDATA, getNls("Error2.Text", o.v6Id, p.v5User));
                }
                finalPairs.add(p);
            }
            // send final message
            ISetTransitionPairs request = master.getMessageFactory().createSetTransitionPairsMessage();
            request.setPairs(finalPairs);
            return master.getTransport().executeMessage(request);
        }
        return resultError(INVALIDDATA, getNls("Error0.Text"));
    }

    private final OptionDesc[] availableOptions = {
        // options
        // arguments
        new OptionDesc(1, Integer.MAX_VALUE),
    };
    @Override
    public OptionDesc[] getOptionDescriptions()
    {
        return availableOptions;
    }
}
