/*
 * Holds the datapoints column names; interface fields are implicitly public, static and final.
 */
package storage.contract;

interface DataPointColumns {
    String[] columns = {"_id", "gtime", "details"};
}
