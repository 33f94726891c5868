/*
 * Counts page views into three hourly reports declared by the ReportSet annotation: per
 * application, per US state and per country. aggregate builds a column map for each report and
 * hands it to the inherited aggregate(name, map). Each map's keys must match the columns declared
 * for that report name. A single map is reused and cleared between reports.
 */
package com.velsanor.cms.report.aggregate;

import com.velsanor.aggregate.AggregateService;
import com.velsanor.aggregate.Column;
import com.velsanor.aggregate.Report;
import com.velsanor.aggregate.ReportSet;
import com.velsanor.cms.session.PageView;

import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.PersistenceException;

@ReportSet(
        name="pageView",
        period=ReportSet.Period.HOUR,
        reports={
                @Report(name="pageViews",
                        columns = {
                                @Column(name="pageViews"),
                                @Column(name="application", type=Column.Type.ID)
                        }
                ),
                @Report(name="pageViewStates",
                        columns = {
                                @Column(name="pageViews"),
                                @Column(name="state", type=Column.Type.ID),
                                @Column(name="application", type=Column.Type.ID)
                        }
                ),
                @Report(name="pageViewCountries",
                        columns = {
                                @Column(name="pageViews"),
                                @Column(name="country", type=Column.Type.ID),
                                @Column(name="application", type=Column.Type.ID)
                        }
                ),
        }
)
public class PageViewAggregateService extends AggregateService {
    public PageViewAggregateService() { }

    // Each view adds 1 to its application's row. A state row is added only when the region is set
    // and the country code is exactly "US"; a country row is added whenever the code is known. For
    // example, a US view with a region makes three calls, a "CA" view makes two, and a view with
    // no country makes one.
    public void aggregate(PageView pageView) throws PersistenceException {
        Map<String,Object> pageViews = new HashMap<String,Object>();

        pageViews.put("pageViews", 1);
        pageViews.put("application", pageView.getApplication().getApplicationId());
        aggregate("pageViews", pageViews);

        if( pageView.getSession().getRegion() != null && pageView.getSession().getCountryCode() != null && pageView.getSession().getCountryCode().equals("US") ) {
            // Clearing stops the previous report's keys from leaking into this report's columns.
            pageViews.clear();

            pageViews.put("pageViews", 1);
            pageViews.put("state", pageView.getSession().getRegion());
            pageViews.put("application", pageView.getApplication().getApplicationId());
            aggregate("pageViewStates", pageViews);
        }
        if( pageView.getSession().getCountryCode() != null ) {
            pageViews.clear();

            pageViews.put("pageViews", 1);
            pageViews.put("country", pageView.getSession().getCountryCode());
            pageViews.put("application", pageView.getApplication().getApplicationId());
            aggregate("pageViewCountries", pageViews);
        }
    }
}
