/*
 * Downloads a lock's next firmware image, writes it to a zip file in app-private storage and hands
 * the file's URI to attached observers. Both getFirmwareImage variants end in
 * createFirmwareRequest: one reads the target version from the lock's server configuration, and
 * the other first fetches the lock's configurations from the lock depot and reads
 * "firmware_version_next" from them. A successful reply goes to handleDownload, which recreates
 * the firmware directory, Base64-decodes the payload and writes it to disk. Observers receive
 * either the written file's URI or null after a failed lookup, download or write, so every
 * observer must treat null as a failed download.
 */
package ca.dalvenia.teleporte.service.managers;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.requests.FirmwareRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.LockDepotRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import static ca.dalvenia.teleporte.service.utils.Logger.debug;
import static ca.dalvenia.teleporte.service.utils.Logger.error;
import static ca.dalvenia.teleporte.service.utils.Logger.warn;

public class LockFirmwareManager implements ResourceManager
{
    public interface FirmwareDownloadObserver
    {
        void firmwareDownloaded( Uri uri );
    }

    private final ArrayList<FirmwareDownloadObserver> observers = new ArrayList<>();
    private final RequestFactory requestFactory;
    private final User user;
    private final Context context;

    /**
     * Null until the first download is handled, so deleteDirectoryAndFiles does nothing before
     * then.
     */
    private File sera4FirmwareDirectory;

    LockFirmwareManager( RequestFactory requestFactory, User user, Context context )
    {
        this.requestFactory = requestFactory;
        this.user = user;
        this.context = context;
    }

    private void setupDirectory()
    {
        // Start by clearing the directory of old files.
        deleteDirectoryAndFiles();

        // The directory sits under getFilesDir, the app's private storage, in a subdirectory named
        // dfu_images.
        sera4FirmwareDirectory = new File( context.getFilesDir(), "dfu_images" );
        if ( !sera4FirmwareDirectory.exists() )
        {
            if ( !sera4FirmwareDirectory.mkdirs() )
            {
                // A failure here is only logged; the later createNewFile in handleDownload then
                // fails, because the parent directory is missing.
                warn( this, "Failed to create a SERA4 directory for firmware downloads" );
            }
        }
        else
        {
            debug( this, "Sera4 firmware directory already exists on the device" );
        }
    }

    /**
     * Starts the process of downloading of the firmware image for the supplied lock.  It is assumed
     * that the lock supplied requires a firmware update.
     */
    public void getFirmwareImage( final Lock lock )
    {
        // The next version comes from the configuration the lock already holds, so no lock depot
        // lookup is needed on this path.
        String nextVersion = lock.getServerConfiguration().getFirmwareVersionNext();
        createFirmwareRequest( lock.getTwsMembership(), lock.getHardwareId(), nextVersion );
    }

    /**
     * Starts the process of downloading of the firmware image for the supplied lock hardware id.
     * If the server fails to return valid lock configurations, then the firmwareDownloaded
     * callback will be fired with a null uri.
     */
    public void getFirmwareImage( long hardwareId )
    {
        // The lock depot request is created with no membership. The membership for the firmware
        // request comes back in the configurations callback instead.
        final LockDepotRequest request = ( LockDepotRequest ) requestFactory.create
                        (
                                RequestFactory.Type.LOCK_DEPOT,
                                null
                        );

        request.getLockConfigurations
                (
                        hardwareId,
                        user,
                        new LockDepotRequest.Callback()
                        {
                            @Override
                            public void lockConfigurationsResult( JSONObject lockConfigurationsJson, TwsMembership twsMembership )
                            {
                                // Both values are needed: the JSON supplies the target version,
                                // and the membership is handed to the factory for the firmware
                                // request.
                                if ( lockConfigurationsJson != null && twsMembership != null )
                                {
                                    debug( this, "Got configurations for hardware ID %d", hardwareId );
                                    debug( this, "Can now proceed with firmware request" );

                                    String version;
                                    try
                                    {
                                        // getString throws if the key is missing, which takes the
                                        // catch path and reports null to observers.
                                        version = lockConfigurationsJson.getString("firmware_version_next");
                                    }
                                    catch (JSONException e )
                                    {
                                        error( this, "Error parsing next version from json");
                                        notifyFirmwareDownloaded( null );
                                        return;
                                    }

                                    createFirmwareRequest
                                            (
                                                    twsMembership,
                                                    hardwareId,
                                                    version
                                            );
                                }
                                else
                                {
                                    warn( this,
                                            "JSON configurations were null when getting configs " +
                                            "for lock requiring firmware image. Lock %d", hardwareId );
                                    notifyFirmwareDownloaded( null );
                                }
                            }
                        }
                );
    }

    private void createFirmwareRequest( TwsMembership membership,
                                        long hardwareId,
                                        String version )
    {
        FirmwareRequest request = ( FirmwareRequest ) requestFactory.create
                        (
                                RequestFactory.Type.FIRMWARE,
                                membership
                        );

        // The anonymous handler captures hardwareId, so the reply can be tied to its lock when the
        // file is named and when errors are logged.
        request.getFirmware ( hardwareId, version, new FirmwareRequest.ReplyHandler()
        {
            @Override
            public void onFirmwareDownloaded( JSONObject json )
            {
                handleDownload( json, hardwareId );
            }

            @Override
            public void onFirmwareDownloadFail( int responseCode )
            {
                error
                    (
                            this,
                            "Error downloading the firmware image for lock %d, response code %d",
                            hardwareId,
                            responseCode
                    );

                // A failed response reports null, so waiting observers still get an answer.
                notifyFirmwareDownloaded( null );
            }
        });
    }

    private void handleDownload( JSONObject json, long hardwareId )
    {
        debug( this, "Server responded with firmware data for lock %d, parsing out required " +
                "information", hardwareId );

        // setupDirectory clears the directory again itself. The second pass usually finds the
        // directory already gone and does nothing, so old images are removed before the new file
        // is created.
        deleteDirectoryAndFiles();
        setupDirectory();

        byte[] firmwareByteArray;
        Uri imageUri = null;

        try
        {
            // For hardware id 42 the file is dfu_images/42_image_data.hex.zip. The suffix is what
            // deleteDirectoryAndFiles matches when it cleans up.
            File imageFile = new File( sera4FirmwareDirectory.toString() +
                    File.separator + hardwareId + "_image_data.hex.zip" );

            debug( this, "Attempting to create new imageData.zip file" );
            // createNewFile returns false when the file already exists, which the preceding
            // cleanup normally rules out by deleting matching files.
            if ( imageFile.createNewFile() )
            {
                if ( json.has( "firmware" ) )
                {
                    // Base64 text decodes to about three quarters of its length; for example, 4
                    // characters become 3 bytes. The two size logs let that ratio be checked.
                    firmwareByteArray = Base64.decode( json.getString( "firmware" ), Base64.DEFAULT );

                    debug( this, "Encoded file size: %d", json.getString( "firmware" ).length() );
                    debug( this, "Decoded file size: %d", firmwareByteArray.length );

                    // contentLength, bodyLength and ETag are only logged and do not affect what is
                    // written.
                    if ( json.has( "contentLength" ) )
                        debug( this, "contentLength: %d", json.getInt( "contentLength" ) );

                    if ( json.has( "bodyLength" ) )
                        debug( this, "bodyLength: %d", json.getInt( "bodyLength" ) );

                    if ( json.has( "ETag" ) )
                        debug( this, "ETag: %s", json.getString( "ETag" ) );

                    try
                    {
                        OutputStream os = new FileOutputStream( imageFile );
                        os.write( firmwareByteArray );
                        os.close();

                        // The URI is set only after the write and close succeed, so a write error
                        // leaves it null and observers receive null.
                        imageUri = Uri.fromFile( imageFile );
                    }
                    catch ( NullPointerException | IOException e )
                    {
                        error( this, "Exception when writing firmware file: %s", e.getMessage() );
                    }
                }
                else
                {
                    error( this, "Server failed to pass a firmware payload in the request" );
                }
            }
            else
            {
                error( this, "Failed to create image_data.zip file" );
            }

        }
        catch ( JSONException | IOException ex )
        {
            // This path returns without notifying observers, unlike the other failure paths.
            error( this, "Failed to parse json: %s", ex.getMessage() );
            return;
        }

        notifyFirmwareDownloaded( imageUri );
    }

    public void deleteDirectoryAndFiles()
    {
        // Works only on the directory recorded by setupDirectory; before any download the field is
        // null and nothing happens.
        if ( sera4FirmwareDirectory != null && sera4FirmwareDirectory.exists() )
        {
            if ( sera4FirmwareDirectory.listFiles() != null )
            {
                try
                {
                    for ( File file : sera4FirmwareDirectory.listFiles() )
                    {
                        // Only firmware image files are removed. Any other file stays and keeps
                        // the directory from being deleted below, since File.delete fails on a
                        // non-empty directory.
                        if ( file.getName().endsWith( "_image_data.hex.zip" ) )
                        {
                            debug( this, "Deleting image data file: %s", file.getAbsolutePath() );
                            boolean wasDeleted = file.delete();
                            debug( this, "File deletion of %s was successful = %s", file.getAbsolutePath(), wasDeleted );
                        }
                    }
                }
                catch ( SecurityException | NullPointerException exception )
                {
                    error( this,
                            "Exception occurred trying to delete an existing file: %s",
                            exception.getMessage() );
                }
            }

            // The return value is ignored; a directory left behind is reused by setupDirectory.
            sera4FirmwareDirectory.delete();
        }
    }

    public void attachFirmwareDownloadObserver( FirmwareDownloadObserver observer )
    {
        debug( this, "Attaching firmware download callback handler: %s", observer );
        // The check uses equals, so attaching the same observer twice only logs a warning and
        // keeps a single entry.
        if ( !observers.contains( observer ) )
            observers.add( observer );
        else
            warn( this, "Already attached" );
    }

    public void detachFirmwareDownloadObserver( FirmwareDownloadObserver observer )
    {
        debug( this, "Detaching firmware download callback handler: %s", observer );
        observers.remove( observer );
    }

    /**
     * Calls observers synchronously on the calling thread, in the order they were attached; with
     * no observers attached, the result is dropped.
     */
    private void notifyFirmwareDownloaded( Uri uri )
    {
        debug( this, "Notifying firmware was downloaded for all subscribers" );
        for ( FirmwareDownloadObserver observer : observers )
            observer.firmwareDownloaded( uri );
    }
}
