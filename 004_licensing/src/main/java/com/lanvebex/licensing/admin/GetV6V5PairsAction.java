/*
 * Asks the server for its V5/V6 transition pairs, using a request from the console's message
 * factory sent through its transport, and wraps the reply in a Result. The Result's text becomes
 * the command's success string. That text lists each pair with its status, then the registered V6
 * identifiers not cleared while the pairs were walked. Both entry points give the
 * TransitionPairing ability to the base-class helpers.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetTransitionPairs;
import com.lanvebex.licensing.data.V5V6Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class GetV6V5PairsAction extends AdminAction
{
    public GetV6V5PairsAction(AdminConsole master)
    {
        super(master, "GetV6V5PairsCommand");
    }
    /**
     * Returning false keeps this command out of the full listing HelpAction prints when it is
     * called with no command names.
     */
    @Override
    public boolean isOfficial()
    {
        return false;
    }
    @Override
    public boolean execute(CommandLineParser.Fragment[] fragments)
    {
        return executeActionAndReturn(IAdminTransport.Abilities.TransitionPairing);
    }
    @Override
    public Object execute(Object[] arguments)
    {
        return executeAction(IAdminTransport.Abilities.TransitionPairing);
    }
    /**
     * A new request is built on each call and the reply from executeMessage is wrapped. An
     * IOException from the transport goes to the caller. The text is rendered here once and stored
     * as the success string.
     */
    @Override
    protected Object executeCommand(Object[] arguments)throws IOException
    {
        IGetTransitionPairs request= master.getMessageFactory().createGetTransitionPairsMessage();
        Result result =new Result (master.getTransport().executeMessage(request));
        setSuccessString(result.toString());
        return result;
    }


    /**
     * An inner class, so toString can use the enclosing action's getNls and lineSeparator; the
     * getters pass straight through to the reply.
     */
    public class Result
    {
        private IGetTransitionPairs response;
        public Result(final IGetTransitionPairs response)
        {
            this.response=response;
        }
        public final List<V5V6Pair> getPairs() { return response.getPairs(); }
        public final List<String> getRegisteredV6Ids() { return response.getRegisteredV6Ids(); }
        @Override
        public String toString()
        {
        	final String pairedNLS= getNls("Paired.Text");
        	final String unpairedNLS= getNls("Unpaired.Text");
        	final String definedNLS= getNls("Defined.Text");
            // Registered V6 identifiers; the ones not found in any pair are listed as unpaired.
            final String[] registeredV6Ids= this.response.getRegisteredV6Ids().toArray(new String [ this.response.getRegisteredV6Ids().size()]);
            // Let's enable to track the unpaired v6 id
            final String[] unameRegisteredV6Ids= registeredV6Ids.clone();
            final List<V5V6Pair> pairs= getPairs();
            final StringBuilder result = new StringBuilder();
            // With no pairs, the first section is only Result0.Text and no identifier is cleared,
            // so every registered id reaches the unpaired list.
            if ( pairs.isEmpty() )
            {
                result.append(getNls("Result0.Text"));
            }
            else
            {
                boolean firstEntry = true;
                for (final V5V6Pair v5v6Pair : pairs)
                {
                    final byte pairStatus = v5v6Pair.status;
                    // 3: paired, 1: unpaired, any other value: defined
                    final String status = pairStatus == 3 ? pairedNLS : pairStatus == 1 ? unpairedNLS : definedNLS;

                    if ( ! firstEntry)
                    {
                        result.append(lineSeparator);
                    }
                    firstEntry = false;
                    result.append(getNls("Result1.Text", v5v6Pair.v6Id,v5v6Pair.v5User,status) );
                    // Remove the v6 id from the unpaired init list.
                    final int indexv6= Arrays.binarySearch(registeredV6Ids,v5v6Pair.v6Id);
                    if ( indexv6 >= 0) unameRegisteredV6Ids[indexv6]=null;
                }
            }
            // Always appended, so the unpaired section starts on its own line whether or not any
            // pair was printed.
            result.append(lineSeparator);
            if ( this.getRegisteredV6Ids().isEmpty())
            {
                result.append(getNls("Result2.Text"));
            }
            else
            {
                final StringBuilder sb= new StringBuilder();
                // The flag turns true once an id has been written, so ", " comes before every id
                // but the first; remaining [B, null, C] gives "B, C".
                boolean firstEntry = false;
                for ( int i=0;i<unameRegisteredV6Ids.length;i++)
                {
                    if ( unameRegisteredV6Ids[i] != null)
                    {
                        if ( firstEntry) sb.append(", ");
                        firstEntry=true;
                        sb.append(unameRegisteredV6Ids[i]);
                    }
                }
                // If every entry was cleared, Result3.Text gets an empty string; Result2.Text is
                // used only when the registered list itself is empty.
                result.append(getNls("Result3.Text",sb.toString()));
            }
            return result.toString();
        }

    }

}
