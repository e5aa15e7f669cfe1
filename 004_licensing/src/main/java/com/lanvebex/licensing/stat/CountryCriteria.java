package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.adminui.AdminMain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class CountryCriteria.java allow us to define criteria according to a Country to filter list of LicenseInfos
 * objects
 */
public class CountryCriteria implements Criteria
{

    private String _country;

    public CountryCriteria(String country)
    {
        super();
        // A null country fails here with NullPointerException.
        _country = new String(country);
    }

    /**
     * @see com.lanvebex.licensing.stat.Criteria#meetCriteria(java.util.List)
     */
    public List<LicenseInfos> meetCriteria(List<LicenseInfos> lic_list)
    {
        // Returns a new list of the entries whose customer country equals _country exactly; the
        // input list is left unchanged.
        List<LicenseInfos> list = new ArrayList<LicenseInfos>();
        Iterator<LicenseInfos> it = lic_list.iterator();
        while (it.hasNext())
        {
            LicenseInfos li = it.next();
            // The "no filter" value allows us to keep every LicenseInfos in our list
            if (_country.compareTo(AdminMain.getString("Report.FilterList.No")) == 0)
                list.add(li);
            else
                if (li.getCustomerCountry().compareTo(_country) == 0)
                list.add(li);
        }
        return list;
    }

}
// end of file
