package com.lanvebex.licensing.admin.stats;

import com.lanvebex.licensing.data.LicenseForStats;
import com.lanvebex.licensing.data.UID;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StatisticDigestUtil 
{
	/**
	 * Quoted slashes and colons are literal, so milliseconds follow the seconds after a colon as
	 * three digits.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd HH':'mm':'ss':'SSS");
		
    /**
     * Find the insertion position of this key into the list of detailed statistics.
     * If the key is found in the list, then the index of the element is returned.
     * Otherwise, returns the index where it is expected to be found with a - sign.
     * @param list	sorted list of statistics
     * @param key	aggregated key
     * @return	if positive, position within the list where this elt is found;
     * 			otherwise, the position where given object should be inserted. 
     * 			This is equal to (-(<i>insertion point</i>) - 1). The insertion point 
     * 			is defined as the point at which the key would be inserted into the list
     */
    static final int binarySearch(List<LicenseUsage> list, LicenseForStats key) 
    {
    	LicenseForStats current_key;
		int low = 0, high=list.size()-1;
		while (low <= high) 
		{
		    // The unsigned shift keeps the midpoint correct even when low + high overflows int.
		    int position = (low + high) >>> 1;
		    // Reference equality skips the full comparison. The list must be sorted in
		    // compare(..., false) order or the search gives wrong positions.
		    if((current_key=list.get(position).getLicense()) == key || (compare(current_key, key))==0) 
		    	return position; // key found

		    if(compare(current_key, key)<0) 
		    	low = position + 1;
		    else 
		    	high = position - 1;
		}
		// The result is at most -1, so it never collides with found index 0. An empty list, or a
		// key below element 0, gives -1. A key above all of three elements gives -4.
		return -(low + 1);  // key not found and will be inserted at position low
	}

    /**
     * Compare two licenses on all the aggregated keys.
     */
    final static int compare(LicenseForStats first, LicenseForStats second)
    {
    	// Full comparison: every aggregated key is checked, licence and customer fields included.
    	return compare(first, second, false);
    }

	
    /**
     * Compare two licenses. <br>
     * This method is employed to aggregate, sort and find the right insertion place of an aggregated key into a sorted set.
     * The comparator compares two licenses as follows:
     * <br><br>
     * 		First, the two entries are compared by editor ID: <code>f.editorId.compareTo(s.editorId)</code>.<br>
     * 			If the editor IDs are equal, the two entries are compared by model type ordinal.<br> 
     * 				If the model types are equal, the two entries are compared by feature:<br>
     * 					<code>f.feature.compareTo(s.feature)</code>.<br>
     * 					If the features are equal and skipModel is not set:<br> 
     * 						the two entries are compared by License ID: <code>f.licenseId.compareTo(s.licenseId)</code><br>
     * 							If the licenseId are equal:<br> 
     * 								The two entries are compared by customer numbers:<br> 
     * 									<code>f.customerId.compareTo(s.customerId)</code><br> 
     * 										If the customer numbers are identical:<br> 
     * 											The two entries are compared by customer site name:<br>
     * 												<code>f.customerSite.compareTo(s.customerSite)</code><br> 
     * 													If the customer site name are identical: <br>
     * 														The two entries are compared by customer country name:<br> 
     * 															<code>f.customerCountry.compareTo(s.customerCountry)</code><br>
     * @param skipModel if true, only editor ID, model type and feature are compared
     *
     * @return 0 for two equivalent keys associated with license, negative/positive valued for < and > respectively (see the description)
     */
    final static int compare(LicenseForStats first, LicenseForStats second, boolean skipModel)
    {
    	Comparable f_ed, s_ed;
    	
    	// The identity check treats two null values as equal. A null only on the first side throws
    	// NullPointerException from compareTo.
    	if((f_ed=first.getEditorId()) != (s_ed=second.getEditorId()))
    		if (f_ed.compareTo(s_ed)!=0)
    		{
				return f_ed.compareTo(s_ed);	
			}	
    		
    	// Enum constants are singletons, so != is an equality test. Ordinals are small, so the
    	// subtraction cannot overflow.
    	if(first.getModelType()!=second.getModelType())
    		return first.getModelType().ordinal() - second.getModelType().ordinal();

    	if((f_ed=first.getFeature()) != (s_ed=second.getFeature()))
    		if (f_ed.compareTo(s_ed)!=0)
    			return f_ed.compareTo(s_ed);	

		// With skipModel, licences differing only in licence or customer fields compare equal.
		if(skipModel)
			return 0;
		
		if((f_ed=first.getLicenseId()) != (s_ed=second.getLicenseId()))
			if (f_ed.compareTo(s_ed)!=0)
    			return f_ed.compareTo(s_ed);		

		if((f_ed=first.getCustomerId()) != (s_ed=second.getCustomerId()))
			if (f_ed.compareTo(s_ed)!=0)
    				return f_ed.compareTo(s_ed);		

		if((f_ed=first.getCustomerSite()) != (s_ed=second.getCustomerSite()))
			if (f_ed.compareTo(s_ed)!=0)
    				return f_ed.compareTo(s_ed);		

		if((f_ed=first.getCustomerCountry()) != (s_ed=second.getCustomerCountry()))
			if (f_ed.compareTo(s_ed)!=0)
				return f_ed.compareTo(s_ed);
		
    	return 0;
    }	

    
	/**
	 * Transform a timestamp into a readable form
	 * @param	time timestamp value 
	 */
    static final String formatTime(long time)
    {
    	// time is milliseconds since the epoch, rendered in the default time zone.
    	return dateFormat.format(new Date(time));
    }
  	
}
