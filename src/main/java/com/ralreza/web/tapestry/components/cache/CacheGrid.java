/*
 * Serves a paged, sortable jqxGrid of cache entry statistics for a chosen set of cache policies.
 * afterRender sends the client module "cacheGrid" the event URIs, the data source description and
 * the column layout. The grid then calls the requestDataTable event for each page. That handler
 * reloads statistics when the refresh flag is set, sorts them, slices out one page and returns it
 * as JSON with each entry's cached properties. The @Persist fields keep the loaded list, the page
 * position, the search text and the policy set between these requests. Callers add policies and
 * set the refresh flag before the grid's data request, or the previously loaded list is served
 * again.
 */
package com.ralreza.web.tapestry.components.cache;

import com.ralreza.server.gateway.CacheEntryStatistics;
import com.ralreza.server.gateway.CachePolicy;
import com.ralreza.server.gateway.CachePolicyService;
import com.ralreza.server.gateway.CacheStatistics;
import com.ralreza.server.gateway.CacheStatsGlobalComparator;
import com.ralreza.server.gateway.GatewayManager;
import com.ralreza.server.gateway.ResponseCache;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.DateUtils;
import com.ralreza.util.DurationFormatter;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.Pair;
import com.ralreza.web.tapestry.TapestryUtil;
import com.ralreza.web.tapestry.base.JqxGrid;
import com.ralreza.web.tapestry.internal.BinaryStreamResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.StreamResponse;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.internal.services.URLEncoderImpl;
import org.apache.tapestry5.ioc.Messages;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;
import org.apache.tapestry5.services.URLEncoder;
import org.apache.tapestry5.util.TextStreamResponse;
import org.json.JSONException;

public class CacheGrid extends JqxGrid
{
   private static final String TABLE_SORT_EVENT = "tableSort";
   private static final String REQUEST_DATA_TABLE_EVENT = "requestDataTable";
   private static final String DOWNLOAD_FILE_EVENT = "downloadFile";

   @Inject
   private Messages messages;

   /**
    * Full list of loaded statistics, sorted in place by the sort handlers. Pages are cut from this
    * list.
    */
   @Persist
   private List<CacheEntryStatistics> gridData;

   /**
    * Copy of the rows on the current page, kept apart from gridData so later sorts don't disturb
    * it.
    */
   @Persist
   private List<CacheEntryStatistics> displayGridData;

   /**
    * Size of the whole gridData list, not of the page. The grid uses it to count pages.
    */
   @Persist
   private int totalRecords;

   /**
    * Filter text passed to loadStatistics, and used only when statistics are reloaded.
    */
   @Persist
   private String search;

   /**
    * When true, the next data request reloads gridData from CacheStatistics. Every data request
    * and every table sort clears it again.
    */
   @Persist
   private boolean refreshGridData;

   @Persist
   private List<CachePolicy> cachePolicies;

   /**
    * The page index (zero-based) and page size from the last data request. onTableSort reuses them
    * because its event carries no paging parameters.
    */
   @Persist
   private int pageNumber;

   @Persist
   private int pageSize;

   @Inject
   private ComponentResources componentResources;

   @SetupRender
   public void setupRender()
   {
      // Persisted fields are null in a fresh session, so the lists are created here before any
      // handler reads them.
      if( gridData == null )
      {
         gridData = new ArrayList<>();
      }

      if( cachePolicies == null )
      {
         cachePolicies = new ArrayList<>();
      }
   }

   /**
    * This method is used to construct the columns and their data requested from the grid component
    *
    * @return A {@link JSONArray} representation of column data
    */
   private JSONArray getRequestTableColumns()
   {
      final JSONArray retval = new JSONArray();
      constructColumn( retval, "cache.meter.key", "key", 200, 200, true, false, false );
      // Only the four statistic columns are sortable. Their dataField is a
      // CacheStatsGlobalComparator.Field name, so the sort field the grid sends back can be parsed
      // with Field.valueOf.
      constructColumn( retval,
         "cache.meter.hits",
         CacheStatsGlobalComparator.Field.HITS.name(),
         10,
         65,
         true,
         false,
         true );
      constructColumn( retval,
         "cache.meter.misses",
         CacheStatsGlobalComparator.Field.MISSES.name(),
         10,
         65,
         true,
         false,
         true );
      constructColumn( retval,
         "cache.meter.hit.rate",
         CacheStatsGlobalComparator.Field.HIT_RATE.name(),
         10,
         65,
         true,
         false,
         true );
      constructColumn( retval,
         "cache.meter.purges",
         CacheStatsGlobalComparator.Field.PURGES.name(),
         10,
         65,
         true,
         false,
         true );
      constructColumn( retval, "cache.meter.referenceName", "referenceName", 200, 200, true, true, false );
      // These hidden, 1-pixel columns carry values added to each row by onRequestDataTable and
      // toJSONArray for the client script. They are not meant to be shown.
      constructColumn( retval, "", "propertiesFile", 1, 1, true, true, false );
      constructColumn( retval, "", "keyTapestryURIEncoded", 1, 1, true, true, false );
      constructColumn( retval, "", "isExpired", 1, 1, true, true, false );
      constructColumn( retval, "cache.meter.id", "id", 200, 200, true, true, false );
      constructColumn( retval, "cache.meter.policy", "cachePolicyDisplayName", 200, 200, true, true, false );
      // Expiration passes null widths, so the grid sizes this column itself. It is neither
      // resizable nor sortable.
      constructColumn( retval, "cache.meter.expiration", "expiration", null, null, false, false, false );

      return retval;
   }

   private void constructColumn( JSONArray retval,
      String text,
      String dataField,
      Integer minWidth,
      Integer width,
      Boolean resizable,
      Boolean hidden,
      Boolean sortable )
   {
      JSONObject temp = new JSONObject();
      // The header text is looked up in the component's message catalog by the given key.
      temp.put( "text", messages.get( text ) );
      temp.put( "dataField", dataField );
      temp.put( "minWidth", minWidth );
      temp.put( "width", width );
      temp.put( "resizable", resizable );
      temp.put( "hidden", hidden );
      temp.put( "sortable", sortable );
      retval.put( temp );
   }

   private static void constructDataField( final JSONArray dataFields,
      final String name,
      final String type )
   {
      final JSONObject temp = new JSONObject();
      temp.put( "name", name );
      temp.put( "type", type );
      dataFields.put( temp );
   }

   private JSONArray getRequestTableDataFields()
   {
      // Each name must equal a key written into every row by toJSONArray or onRequestDataTable.
      // The "number" and "boolean" types tell the grid how to read and sort the values.
      final JSONArray dataFields = new JSONArray();
      constructDataField( dataFields, "id", "string" );
      constructDataField( dataFields, "cachePolicyDisplayName", "string" );
      constructDataField( dataFields, "key", "string" );
      constructDataField( dataFields, CacheStatsGlobalComparator.Field.HITS.name(), "number" );
      constructDataField( dataFields, CacheStatsGlobalComparator.Field.MISSES.name(), "number" );
      constructDataField( dataFields, CacheStatsGlobalComparator.Field.HIT_RATE.name(), "number" );
      constructDataField( dataFields, CacheStatsGlobalComparator.Field.PURGES.name(), "number" );
      constructDataField( dataFields, "cachePolicyReferenceName", "string" );
      constructDataField( dataFields, "propertiesFile", "string" );
      constructDataField( dataFields, "keyTapestryURIEncoded", "string" );
      constructDataField( dataFields, "isExpired", "boolean" );
      constructDataField( dataFields, "expiration", "string" );
      return dataFields;
   }

   @OnEvent( TABLE_SORT_EVENT )
   public void onTableSort( String sortField, String sortOrder )
   {
      // Sorts the persisted gridData in place and recomputes the page from the pageNumber and
      // pageSize of the last data request. The refresh flag is then cleared, so the next data
      // request serves this sorted list instead of reloading it.
      final Pair<List<CacheEntryStatistics>, Integer> filteredData = filterCacheEntryStatistics( sortField,
         sortOrder );
      this.displayGridData = filteredData.getFirst();
      this.totalRecords = filteredData.getSecond();
      setRefreshGridData( false );
   }

   @OnEvent( REQUEST_DATA_TABLE_EVENT )
   public StreamResponse onRequestDataTable() throws JSONException, IOException, LowMemoryException
   {
      // The grid sends both paging parameters. If either is missing or not a number, parseInt
      // throws NumberFormatException and no response is built.
      this.pageNumber = Integer.parseInt( request.getParameter( "pagenum" ) );
      this.pageSize = Integer.parseInt( request.getParameter( "pagesize" ) );

      final CacheStatistics instance = CacheStatistics.getInstance();
      Pair<List<CacheEntryStatistics>, Integer> filteredData;
      // Reloading needs both the refresh flag and at least one policy. Otherwise the persisted
      // gridData is paged as it stands, with no sort applied. With an empty policy set, whatever
      // was loaded before stays in view.
      if( isRefreshGridData() && ( cachePolicies != null && !cachePolicies.isEmpty() ) )
      {
         // A reload replaces the whole list and then applies the sort the grid requested with this
         // same call.
         this.gridData = instance.loadStatistics( cachePolicies, search );
         filteredData = filterCacheEntryStatistics( request.getParameter( "sortDatafield" ),
            request.getParameter( "sortOrder" ) );
         this.displayGridData = filteredData.getFirst();
         this.totalRecords = filteredData.getSecond();
      }
      else
      {
         filteredData = filterCacheEntryStatistics();
         this.displayGridData = filteredData.getFirst();
         this.totalRecords = filteredData.getSecond();
      }

      // Only the rows of the current page are converted, so the cache lookups below run once per
      // visible row, not once per entry.
      org.json.JSONArray jsonArray = toJSONArray( this.displayGridData );
      final ResponseCache responseCache = ResponseCache.getInstance();
      final GatewayManager gatewayManager = GatewayManager.getInstance();

      for( int i = 0; i < jsonArray.length(); i++ )
      {
         org.json.JSONObject jsonObject = (org.json.JSONObject)jsonArray.get( i );
         final String cpReferenceName = (String)jsonObject.get( "cachePolicyReferenceName" );
         final String key = (String)jsonObject.get( "key" );
         // Each row's cache entry is found again through its policy reference name and key. Its
         // properties are rendered as "name: value" lines for the hidden propertiesFile column.
         final Properties properties = responseCache.toProperties( responseCache.lookup( null,
            gatewayManager.getCachePolicy( cpReferenceName ),
            key ) );
         StringBuilder propertiesFileText = new StringBuilder();
         for( final String propertyName : properties.stringPropertyNames() )
         {
            String value = properties.getProperty( propertyName );
            propertiesFileText.append( propertyName ).append( ": " ).append( value ).append( "\n" );
         }

         // The policy reference name and the key are encoded as two path segments. These are the
         // same two values onDownloadFile takes as its event context.
         final URLEncoder urlEncoder = new URLEncoderImpl();
         jsonObject.put( "keyTapestryURIEncoded",
            urlEncoder.encode( cpReferenceName ) + "/" + urlEncoder.encode( key ) );
         jsonObject.put( "propertiesFile", propertiesFileText.toString() );
      }
      // "value" matches the root set in jqxSource, and "totalrecords" gives the grid the full
      // count for its pager.
      final org.json.JSONObject tableData = new org.json.JSONObject();
      tableData.put( "totalrecords", this.totalRecords );
      tableData.put( "value", jsonArray );
      // Clearing the flag makes later page changes reuse the loaded list until a caller sets the
      // flag again.
      setRefreshGridData( false );
      return new TextStreamResponse( "application/json", tableData.toString() );
   }

   @OnEvent( DOWNLOAD_FILE_EVENT )
   public StreamResponse onDownloadFile( final String cachePolicyReferenceName, final String key )
      throws IOException, LowMemoryException
   {
      BinaryStreamResponse response = null;
      final ResponseCache responseCache = ResponseCache.getInstance();
      // The policy is chosen only from the policies currently selected in this grid. An unknown
      // reference name falls back to a new CachePolicy.
      final CachePolicy cachePolicy = cachePolicies.stream()
         .filter( cp -> cp.getReferenceName().equals( cachePolicyReferenceName ) )
         .findFirst()
         .orElse( new CachePolicy() );
      final String contentType = responseCache.lookup( null, cachePolicy, key ).getContentType();
      File file = responseCache.requestFile( cachePolicy, key );
      // When the cached file doesn't exist, null is returned instead of a stream.
      if( file.exists() )
      {
         final String fileName =
            FileUtils2.replaceExtension( file.getName(), ContentTypeUtils.extensionFor( contentType ) );

         response = new BinaryStreamResponse( Files.newInputStream( file.toPath() ), contentType, fileName );
      }
      return response;
   }

   @AfterRender
   protected void afterRender()
   {
      final JSONObject config = new JSONObject();

      // The configuration object carries the client id, the sort and download event URIs, the data
      // source and the grid settings. It is handed to the module's setup function.
      TapestryUtil.put( config, this, "clientId", getClientId() );
      TapestryUtil.put( config, this, "tableSortUri", TapestryUtil.createEventURI( componentResources,
         TABLE_SORT_EVENT ) );
      TapestryUtil.put( config, this, "downloadFileUri", TapestryUtil.createEventURI( componentResources,
         DOWNLOAD_FILE_EVENT ) );

      TapestryUtil.put( config, this, "jqxSource", jqxSource() );
      TapestryUtil.put( config, this, "jqxConfiguration", jqxConfiguration() );

      javaScriptSupport.require( "cacheGrid" ).invoke( "setup" ).with( config );
   }

   private JSONObject jqxSource()
   {
      final JqxSource jqxSource = getJqxSource();

      // set the source attributes
      jqxSource.setDataType( "json" );
      // The data source points the grid at the requestDataTable event. It reads rows from the
      // "value" member of that event's JSON answer.
      jqxSource.setDataFields( getRequestTableDataFields() );
      jqxSource.setRoot( "value" );
      jqxSource.setUrl( TapestryUtil.createEventURI( componentResources, REQUEST_DATA_TABLE_EVENT ) );

      return jqxSource.toJSONObject();
   }

   private JSONObject jqxConfiguration()
   {
      final JqxConfiguration jqxConfiguration = getJqxConfiguration();

      // set the configuration attributes
      jqxConfiguration.setAltRows( true );
      jqxConfiguration.setEnableTooltips( false );
      jqxConfiguration.setEnableBrowserSelection( true );
      jqxConfiguration.setSelectionMode( "checkbox" );
      jqxConfiguration.setWidth( "100%" );
      jqxConfiguration.setAutoHeight( true );
      jqxConfiguration.setPageable( true );
      jqxConfiguration.setSortable( true );
      // Virtual mode makes the grid fetch each page from the server, which is why the handler
      // reads pagenum and pagesize per request.
      jqxConfiguration.setVirtualMode( true );
      jqxConfiguration.setColumnsResize( true );

      jqxConfiguration.setColumns( getRequestTableColumns() );

      // The page size options are sent as strings.
      final JSONArray pageSizeOptions = new JSONArray( "5", "10", "20", "100", "500" );
      jqxConfiguration.setPageSizeOptions( pageSizeOptions );

      return jqxConfiguration.toJSONObject();
   }

   public void setSearch( String search )
   {
      this.search = search;
   }

   public String getSearch()
   {
      return this.search;
   }

   public void setRefreshGridData( boolean refreshGridData )
   {
      this.refreshGridData = refreshGridData;
   }

   public boolean isRefreshGridData()
   {
      return this.refreshGridData;
   }

   public void addCachePolicy( String cpReferenceName )
   {
      // The policy is fetched by reference name from a new CachePolicyService. Adding it doesn't
      // set the refresh flag, so it shows up only after a caller sets that flag.
      addCachePolicy( new CachePolicyService().get( cpReferenceName ) );
   }

   public void addCachePolicy( CachePolicy cachePolicy )
   {
      if( cachePolicies == null )
      {
         cachePolicies = new ArrayList<>();
      }

      cachePolicies.add( cachePolicy );
   }

   public void removeCachePolicy( String cpReferenceName )
   {
      final CachePolicyService cachePolicyService = new CachePolicyService();
      // The policy is removed by equality with the one the service returns for that reference
      // name. If nothing matches, the list stays unchanged.
      cachePolicies.remove( cachePolicyService.get( cpReferenceName ) );
   }

   public List<CachePolicy> getCachePolicies()
   {
      return cachePolicies;
   }

   /**
    * Sorts the grid data by the given field and order, if both are given, and returns the current page
    *
    * @param sortField Field to be sorted by
    * @param sortOrder Order we want to sort by, ascending or descending
    * @return the current page of grid data and the total number of records
    */
   private Pair<List<CacheEntryStatistics>, Integer> filterCacheEntryStatistics( String sortField,
      String sortOrder )
   {
      // With no field or no order given, the list keeps its current order and only the page is
      // cut.
      if( sortField != null && sortOrder != null )
      {
         CacheStatsGlobalComparator.Field sortedBy;
         CacheStatsGlobalComparator.Order sortedOrder;
         try
         {
            // An unknown field or order name makes valueOf throw. The sort then falls back to
            // HIT_RATE ascending, so a bad parameter still gives a sorted page.
            sortedBy = CacheStatsGlobalComparator.Field.valueOf( sortField );
            sortedOrder = CacheStatsGlobalComparator.Order.valueOf( sortOrder );
         }
         catch( Exception e )
         {
            sortedBy = CacheStatsGlobalComparator.Field.HIT_RATE;
            sortedOrder = CacheStatsGlobalComparator.Order.ASCENDING;
         }

         final CacheStatsGlobalComparator sort = new CacheStatsGlobalComparator( sortedBy, sortedOrder );
         // The sort changes the persisted list itself, and later pages keep this order until the
         // next reload or sort.
         this.gridData.sort( sort );

         return filterCacheEntryStatistics();
      }
      else
      {
         return filterCacheEntryStatistics();
      }
   }

   /**
    * Returns the current page of grid data
    *
    * @return the current page of grid data and the total number of records
    */
   private Pair<List<CacheEntryStatistics>, Integer> filterCacheEntryStatistics()
   {
      // Pages are zero-based. With pagenum 2 and pagesize 10 the range is indices 20 to 30, cut to
      // the list size, so 25 rows give a 5-row last page. A start past the end gives an empty
      // page.
      final int totalSize = this.gridData.size();
      final int fromIndex = Math.min( pageNumber * pageSize, totalSize );
      int toIndex = ( pageNumber + 1 ) * pageSize;
      if( toIndex > totalSize )
      {
         toIndex = totalSize;
      }

      // subList returns a view into gridData, and a later in-place sort would invalidate that
      // view. The copy below gives displayGridData a list of its own.
      final List<CacheEntryStatistics> pageItems = this.gridData.subList( fromIndex, toIndex );

      final List<CacheEntryStatistics> iList = new ArrayList<>( pageItems );

      return new Pair<>( iList, totalSize );
   }

   /**
    * Converts the given cache entry statistics to a JSON array of grid rows
    *
    * @throws JSONException
    */
   private org.json.JSONArray toJSONArray( final List<CacheEntryStatistics> items ) throws JSONException
   {
      final org.json.JSONArray jsonArray = new org.json.JSONArray();
      for( final CacheEntryStatistics item : items )
      {
         final org.json.JSONObject json = new org.json.JSONObject();
         json.put( "id", item.getId() );
         json.put( "key", item.getKey() );
         json.put( CacheStatsGlobalComparator.Field.HITS.name(), item.getHits() );
         json.put( CacheStatsGlobalComparator.Field.MISSES.name(), item.getMisses() );
         json.put( CacheStatsGlobalComparator.Field.HIT_RATE.name(), item.getHitRate() );
         json.put( CacheStatsGlobalComparator.Field.PURGES.name(), item.getPurges() );
         json.put( "cachePolicyReferenceName", item.getCachePolicyReferenceName() );
         long expiration = item.getExpiration();
         String expirationValue;
         boolean expired;
         // An expiration below 1 (0 or negative) shows the "cache.meter.expired" message and marks
         // the row as expired. Any positive value is treated as a timestamp in milliseconds.
         if( expiration < 1 )
         {
            expirationValue = messages.get( "cache.meter.expired" );
            expired = true;
         }
         else
         {
            // The cell shows the expiration as a long-style date followed by DurationFormatter's
            // text for the same value in parentheses.
            expirationValue = DateUtils.format( new Date( expiration ), FormatStyle.LONG ) + " (" +
               DurationFormatter.format( expiration ) + ")";
            expired = false;
         }
         json.put( "expiration", expirationValue );
         json.put( "isExpired", expired );

         jsonArray.put( json );
      }

      return jsonArray;
   }
}
