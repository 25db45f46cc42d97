/*
 * Purges browser download history older than a configurable number of days, then removes site
 * records that no other rows refer to. The cutoff comes from the bsp_history_deletion_period
 * parameter, 30 days by default, and is used by the first two deletes. Each later delete joins a
 * table to its dependents and matches the dependent columns against null, so it relies on the
 * deletes before it having run. All the deletes share one try block, so the first failure skips
 * the rest and is only logged.
 */
package com.me.bmp.server.scheduler.task.cleanup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BSPDownloadHistoryCleanTask implements SchedulerExecutionInterface
{

    private static final Logger LOGGER = Logger.getLogger(BSPDownloadHistoryCleanTask.class.getName());

    public void executeTask(Properties props)
    {
        LOGGER.log(Level.FINE, "BSPDownloadHistoryCleanTask and properties {0}", props);
        // Negated so that Calendar.add moves backwards: a parameter of 45 gives -45 and a cutoff
        // 45 days before now. A non-numeric value makes parseInt throw here, outside the try
        // block, so that exception escapes executeTask.
        int period = -30;
        if (SyMUtil.getSyMParameter("bsp_history_deletion_period") != null) {
            period = -1 * Integer.parseInt(SyMUtil.getSyMParameter("bsp_history_deletion_period"));
        }
        
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, period);
        Long timeLimit =cal.getTimeInMillis();

        try
        {
            Criteria cri = new Criteria(Column.getColumn("ResourceToWebDomains", "UPDATED_TIME"), timeLimit, 7);
            DataAccess.delete("ResourceToWebDomains",cri);
            
            // A download row is deleted only when both END_TIME and START_TIME pass the comparison
            // against the cutoff.
            Criteria crit = new Criteria(Column.getColumn("DownloadsInfo", "END_TIME"), timeLimit, 7).and(new Criteria(Column.getColumn("DownloadsInfo", "START_TIME"), timeLimit, 7));
            DataAccess.delete("DownloadsInfo", crit);
            
            // Deletes FileInfo rows joined to DownloadsInfo on FILE_ID where the joined FILE_ID
            // matches null; it runs after the DownloadsInfo purge so that the join sees only the
            // rows that remain.
            DeleteQuery deQ = new DeleteQueryImpl("FileInfo");
            deQ.addJoin(new Join("FileInfo", "DownloadsInfo", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1));
            deQ.setCriteria(new Criteria(Column.getColumn("DownloadsInfo", "FILE_ID"), null, 0));
            DataAccess.delete(deQ);
            
            // Removes type 64008 Sites whose web domain details have no ResourceToWebDomains row
            // and no download using them as download URL or, through the ReferredDownload alias,
            // as referrer URL. The alias lets DownloadsInfo be joined twice on different columns.
            DeleteQuery dq = new DeleteQueryImpl("Sites");
            dq.addJoin(new Join("Sites","WebDomainDetails", new String[]{"SITE_ID"}, new String[]{"WEB_DOMAIN_DETAILS_ID"} ,2));
            dq.addJoin(new Join("WebDomainDetails","ResourceToWebDomains",new String[]{"WEB_DOMAIN_DETAILS_ID"}, new String[]{"WEB_DOMAIN_ID"}, 1));
            dq.addJoin(new Join("WebDomainDetails","DownloadsInfo",new String[]{"WEB_DOMAIN_DETAILS_ID"}, new String[]{"DOWNLOAD_URL_ID"}, 1));
            dq.addJoin(new Join("WebDomainDetails","DownloadsInfo",new String[]{"WEB_DOMAIN_DETAILS_ID"}, new String[]{"REFERRER_URL_ID"}, "WebDomainDetails", "ReferredDownload", 1));
            Criteria crite = new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64008 , 0).and(new Criteria(Column.getColumn("ResourceToWebDomains","WEB_DOMAIN_ID"),null,0)).and(new Criteria(Column.getColumn("DownloadsInfo", "DOWNLOAD_URL_ID"), null, 0)).and(new Criteria(Column.getColumn("ReferredDownload", "REFERRER_URL_ID"), null, 0));
            dq.setCriteria(crite);
            DataAccess.delete(dq);

            // Same pattern for type 64004 Sites: those whose WebDomains entry finds no
            // WebDomainDetails row.
            DeleteQuery del = new DeleteQueryImpl("Sites");
            del.addJoin(new Join("Sites","WebDomains",new String[]{"SITE_ID"},new String[]{"WEB_DOMAIN_ID"},2));
            del.addJoin(new Join("WebDomains","WebDomainDetails",new String[]{"WEB_DOMAIN_ID"},new String[]{"WEB_DOMAIN_ID"},1));
            del.setCriteria(new Criteria(Column.getColumn("Sites","SITE_TYPE"),64004, 0).and(new Criteria(Column.getColumn("WebDomainDetails","WEB_DOMAIN_ID"), null, 0)));
            DataAccess.delete(del);
            
            // Types 64002 and 64001 are handled by two otherwise identical queries that match
            // WebDomains having no WebDomainGroupMapping row on GROUP_ID.
            DeleteQuery dQuery = new DeleteQueryImpl("Sites");
            dQuery.addJoin(new Join("Sites", "WebDomains", new String[]{"SITE_ID"}, new String[]{"WEB_DOMAIN_ID"}, 2));
            dQuery.addJoin(new Join("WebDomains", "WebDomainGroupMapping", new String[]{"WEB_DOMAIN_ID"}, new String[]{"GROUP_ID"}, 1));
            dQuery.setCriteria(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64002, 0).and(
                    new Criteria(Column.getColumn("WebDomainGroupMapping", "GROUP_ID"), null, 0)));
            DataAccess.delete(dQuery);

            DeleteQuery query = new DeleteQueryImpl("Sites");
            query.addJoin(new Join("Sites", "WebDomains", new String[]{"SITE_ID"}, new String[]{"WEB_DOMAIN_ID"}, 2));
            query.addJoin(new Join("WebDomains", "WebDomainGroupMapping", new String[]{"WEB_DOMAIN_ID"}, new String[]{"GROUP_ID"}, 1));
            query.setCriteria(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64001, 0).and(
                    new Criteria(Column.getColumn("WebDomainGroupMapping", "GROUP_ID"), null, 0)));
            DataAccess.delete(query);
        }
        catch (DataAccessException ex)
        {
            // Both handlers log at SEVERE and return normally, so no exception from the deletes
            // reaches the caller of executeTask.
            Logger.getLogger(BSPDownloadHistoryCleanTask.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (Exception e) 
        {
            Logger.getLogger(BSPDownloadHistoryCleanTask.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
