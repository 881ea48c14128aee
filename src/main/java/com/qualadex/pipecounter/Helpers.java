/*
 * Gives callers blocking access to the package database, plus a bitmap fingerprint helper. Each
 * public method fetches a DAO from the app's database, wraps it in a small AsyncTask subclass and
 * starts it with execute; the read and insert methods then call get(), so the calling thread waits
 * until doInBackground returns, while the delete and update methods return null at once without
 * waiting. Since execute uses AsyncTask's default serial executor, tasks started here run one at a
 * time in the order they were started. An ExecutionException or InterruptedException is printed
 * and the result variable stays null.
 */
package com.qualadex.pipecounter;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.qualadex.pipecounter.datastorage.Package;
import com.qualadex.pipecounter.datastorage.PackageDao;
import com.qualadex.pipecounter.datastorage.PackageItem;
import com.qualadex.pipecounter.datastorage.PackageItemDao;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class Helpers {
    /**
     * Fingerprints a bitmap by compressing it to PNG and taking the MD5 digest of those bytes, so
     * the hash depends only on the PNG bytes produced. The 16-byte digest becomes 24 Base64
     * characters, and with Base64.DEFAULT the encoder also appends a line terminator that is part
     * of the returned string.
     */
    public static String getBitmapHash(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();

        // Stays null only when the platform has no MD5 MessageDigest.
        String hash = null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(byteArray);
            hash = Base64.encodeToString(digest, Base64.DEFAULT);
        }
        catch (NoSuchAlgorithmException e){
            // no digest available: hash stays null
        }
        return hash;
    }

    /**
     * Inserts one package on a background thread and blocks until it finishes, returning the list
     * the DAO's insertAll gives back, or null if the task failed or the wait was interrupted.
     */
    public static List<Long> addPackage(Package pkg){
        PackageDao packageDao = App.getInstance().getDatabase().packageDao();

        List<Long> ids = null;
        try{
            ids = new insertPackageAsync(packageDao).execute(pkg).get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Passes its whole varargs array to insertAll; addPackage always supplies exactly one package.
     */
    private static class insertPackageAsync extends AsyncTask<Package, Void, List<Long>> {

        private PackageDao mPackageDao;

        insertPackageAsync(PackageDao packageDao) {
            mPackageDao = packageDao;
        }

        @Override
        protected List<Long> doInBackground(final Package... params) {
            return mPackageDao.insertAll(params);
        }

        @Override
        protected void onPostExecute(List<Long> result){

        }
    }

    /**
     * Looks up one package by id and blocks until loadOneByIdSync returns; a null from the DAO and
     * a failed task look the same to the caller.
     */
    public static Package getPackage(int id){
        PackageDao packageDao = App.getInstance().getDatabase().packageDao();

        Package result = null;
        try{
            result = new getPackageAsync(packageDao).execute(id).get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static class getPackageAsync extends AsyncTask<Integer, Void, Package> {

        private PackageDao mPackageDao;

        getPackageAsync(PackageDao packageDao) {
            mPackageDao = packageDao;
        }

        @Override
        protected Package doInBackground(final Integer... params) {
            // Only the first argument is read, so execute must be given at least one id.
            return mPackageDao.loadOneByIdSync(params[0]);
        }

        @Override
        protected void onPostExecute(Package result){

        }
    }

    /**
     * Same blocking lookup as getPackage, but against the package item DAO.
     */
    public static PackageItem getPackageItem(int id){
        PackageItemDao packageItemDao = App.getInstance().getDatabase().packageItemDao();

        PackageItem result = null;
        try{
            result = new getPackageItemAsync(packageItemDao).execute(id).get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static class getPackageItemAsync extends AsyncTask<Integer, Void, PackageItem> {

        private PackageItemDao mPackageItemDao;

        getPackageItemAsync(PackageItemDao packageItemDao) {
            mPackageItemDao = packageItemDao;
        }

        @Override
        protected PackageItem doInBackground(final Integer... params) {
            return mPackageItemDao.loadOneByIdSync(params[0]);
        }

        @Override
        protected void onPostExecute(PackageItem result){

        }
    }

    /**
     * Loads every package in one blocking call; execute() is started with no arguments because
     * doInBackground ignores its params.
     */
    public static List<Package> getAllPackages(){
        PackageDao packageDao = App.getInstance().getDatabase().packageDao();

        List<Package> result = null;
        try{
            result = new getAllPackagesAsync(packageDao).execute().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static class getAllPackagesAsync extends AsyncTask<Void, Void, List<Package>> {

        private PackageDao mPackageDao;

        getAllPackagesAsync(PackageDao packageDao) {
            mPackageDao = packageDao;
        }

        @Override
        protected List<Package> doInBackground(final Void... params) {
            return mPackageDao.getAllSync();
        }

        @Override
        protected void onPostExecute(List<Package> result){

        }
    }

    /**
     * Inserts a single package item and blocks for the DAO's result list, with the same
     * null-on-failure rule as addPackage.
     */
    public static List<Long> addPackageItem(PackageItem packageItem){
        PackageItemDao packageItemDao = App.getInstance().getDatabase().packageItemDao();

        List<Long> ids = null;
        try{
            ids = new insertPackageItemAsync(packageItemDao).execute(packageItem).get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ids;
    }

    private static class insertPackageItemAsync extends AsyncTask<PackageItem, Void, List<Long>> {

        private PackageItemDao mPackageItemDao;

        insertPackageItemAsync(PackageItemDao packageItemDao) {
            mPackageItemDao = packageItemDao;
        }

        @Override
        protected List<Long> doInBackground(final PackageItem... params) {
            return mPackageItemDao.insertAll(params);
        }

        @Override
        protected void onPostExecute(List<Long> result){

        }
    }

    /**
     * Returns the items belonging to one package through loadAllByPackageSync, blocking the caller
     * until the query is done.
     */
    public static List<PackageItem> getPackageItems(int packageId){
        PackageItemDao packageItemDao = App.getInstance().getDatabase().packageItemDao();

        List<PackageItem> results = null;
        try{
            results = new getPackageItemsAsync(packageItemDao).execute(packageId).get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return results;
    }

    private static class getPackageItemsAsync extends AsyncTask<Integer, Void, List<PackageItem>> {

        private PackageItemDao mPackageItemDao;

        getPackageItemsAsync(PackageItemDao packageItemDao) {
            mPackageItemDao = packageItemDao;
        }

        @Override
        protected List<PackageItem> doInBackground(final Integer... params) {
            return mPackageItemDao.loadAllByPackageSync(params[0]);
        }

        @Override
        protected void onPostExecute(List<PackageItem> result){

        }
    }

    /**
     * The caller's varargs array is handed straight to execute, so it becomes doInBackground's
     * params and then the argument of loadAllByIdsSync; calling with no ids passes an empty array
     * through.
     */
    public static List<PackageItem> getPackageItemsByIds(Integer... packageItemIds){
        PackageItemDao packageItemDao = App.getInstance().getDatabase().packageItemDao();

        List<PackageItem> results = null;
        try{
            results = new getPackageItemsByIdsAsync(packageItemDao).execute(packageItemIds).get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return results;
    }

    private static class getPackageItemsByIdsAsync extends AsyncTask<Integer, Void, List<PackageItem>> {

        private PackageItemDao mPackageItemDao;

        getPackageItemsByIdsAsync(PackageItemDao packageItemDao) {
            mPackageItemDao = packageItemDao;
        }

        @Override
        protected List<PackageItem> doInBackground(final Integer... params) {
            return mPackageItemDao.loadAllByIdsSync(params);
        }

        @Override
        protected void onPostExecute(List<PackageItem> result){

        }
    }

    /**
     * Blocks for the DAO's average radius of a package's items and substitutes 50 when the query
     * gives null or 0, or when the task fails. For example, an interrupted wait leaves result null
     * and yields 50, while a stored average of 37 comes back as 37.
     */
    public static int getAvgRadius(int packageId){
        PackageItemDao packageItemDao = App.getInstance().getDatabase().packageItemDao();

        Integer result = null;
        try{
            result = new getAvgRadiusAsync(packageItemDao).execute(packageId).get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The null test must come first: the zero test unboxes result, which would throw on null.
        if (result == null || result == 0)
            return 50;
        else
            return result;
    }

    private static class getAvgRadiusAsync extends AsyncTask<Integer, Void, Integer> {

        private PackageItemDao mPackageItemDao;

        getAvgRadiusAsync(PackageItemDao packageItemDao) {
            mPackageItemDao = packageItemDao;
        }

        @Override
        protected Integer doInBackground(final Integer... params) {
            return mPackageItemDao.getAvgRadiusSync(params[0]);
        }

        @Override
        protected void onPostExecute(Integer result){

        }
    }

    /**
     * Blocks for getManualCountSync's value for the package and returns it as an int.
     */
    public static int getManualCount(int packageId){
        PackageItemDao packageItemDao = App.getInstance().getDatabase().packageItemDao();

        Integer result = null;
        try{
            result = new getManualCountAsync(packageItemDao).execute(packageId).get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static class getManualCountAsync extends AsyncTask<Integer, Void, Integer> {

        private PackageItemDao mPackageItemDao;

        getManualCountAsync(PackageItemDao packageItemDao) {
            mPackageItemDao = packageItemDao;
        }

        @Override
        protected Integer doInBackground(final Integer... params) {
            return mPackageItemDao.getManualCountSync(params[0]);
        }

        @Override
        protected void onPostExecute(Integer result){

        }
    }

    /**
     * Queues deletion of the given packages and returns at once, so the rows may still exist when
     * this returns; because tasks run serially, a blocking read started through this class
     * afterwards runs after the deletion. The Void return type only allows null.
     */
    public static Void deletePackages(Package... packages){
        PackageDao packageDao = App.getInstance().getDatabase().packageDao();

        // No get() is called here, so anything thrown inside doInBackground never reaches this
        // method's caller.
        new deletePackagesAsync(packageDao).execute(packages);
        return null;
    }

    private static class deletePackagesAsync extends AsyncTask<Package, Void, Void> {

        private PackageDao mPackageDao;

        deletePackagesAsync(PackageDao packageDao) {
            mPackageDao = packageDao;
        }

        @Override
        protected Void doInBackground(final Package... params) {
            mPackageDao.deleteAll(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result){

        }
    }

    /**
     * Same fire-and-forget deletion as deletePackages, applied to package items.
     */
    public static Void deletePackageItems(PackageItem... packageItems){
        PackageItemDao packageItemDao = App.getInstance().getDatabase().packageItemDao();

        new deletePackageItemsAsync(packageItemDao).execute(packageItems);
        return null;
    }

    private static class deletePackageItemsAsync extends AsyncTask<PackageItem, Void, Void> {

        private PackageItemDao mPackageItemDao;

        deletePackageItemsAsync(PackageItemDao packageItemDao) {
            mPackageItemDao = packageItemDao;
        }

        @Override
        protected Void doInBackground(final PackageItem... params) {
            mPackageItemDao.deleteAll(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result){

        }
    }

    /**
     * Queues an update of one package and returns null immediately; updatePackageAsync only reads
     * params[0].
     */
    public static Void updatePackage(Package packageEntry){
        PackageDao packageDao = App.getInstance().getDatabase().packageDao();

        new updatePackageAsync(packageDao).execute(packageEntry);
        return null;
    }

    private static class updatePackageAsync extends AsyncTask<Package, Void, Void> {

        private PackageDao mPackageDao;

        updatePackageAsync(PackageDao packageDao) {
            mPackageDao = packageDao;
        }

        @Override
        protected Void doInBackground(final Package... params) {
            mPackageDao.updateOne(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result){

        }
    }

    /**
     * Queues an update of one item without waiting; the background task also logs the item's id
     * under the tag "Mod".
     */
    public static Void updatePackageItem(PackageItem packageItem){
        PackageItemDao packageItemDao = App.getInstance().getDatabase().packageItemDao();

        new updatePackageItemAsync(packageItemDao).execute(packageItem);
        return null;
    }

    private static class updatePackageItemAsync extends AsyncTask<PackageItem, Void, Void> {

        private PackageItemDao mPackageItemDao;

        updatePackageItemAsync(PackageItemDao packageItemDao) {
            mPackageItemDao = packageItemDao;
        }

        @Override
        protected Void doInBackground(final PackageItem... params) {
            mPackageItemDao.update(params[0]);
            // Reached only after update returns without throwing, so this log line marks a
            // completed update call.
            Log.i("Mod", "id: " + params[0].packageItemId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result){

        }
    }
}
