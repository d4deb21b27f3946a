/*
 * Exposes Amazon Glacier vaults and archives as a file system: vaults act as top-level
 * directories, and keys recorded in ArchiveIndex stand for the files and folders inside them.
 * initClient builds a GlacierClient from the session options' credentials, protocol, proxy and
 * endpoint, and the other operations send their requests through that client. Uploads compute a
 * tree hash before sending; downloads read a retrieval job's output while hashing it and compare
 * the result with the server's checksum. The vault list is cached in vaultCache and reloaded on
 * demand. The resuming flag set by enableResume is cleared again by the next upload, download or
 * directory creation. Multipart uploads run startMultipartUpload, then uploadPart for each part,
 * then completeMultipartUpload or abortMultipartUpload.
 */
package unnamed;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.glacier.internal.TreeHashInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class GlacierFileSystem extends AbstractFileSystem implements FileTransferListener, Cancellable {
    /**
     * Pairs of display name and host name: index 0 holds the name and index 1 the host. The first
     * row doubles as the default that regionNameOf returns for a null endpoint.
     */
    private static String[][] regionEndpoints = {
        {"US East (Northern Virginia)", "glacier.us-east-1.amazonaws.com"},
        {"US West (Oregon)", "glacier.us-west-2.amazonaws.com"},
        {"US West (Northern California)", "glacier.us-west-1.amazonaws.com"},
        {"EU (Ireland)", "glacier.eu-west-1.amazonaws.com"},
        {"Asia Pacific (Tokyo)", "glacier.ap-northeast-1.amazonaws.com"},
    };

    /**
     * Returns the region name associated to the given vault endpoint. If there
     * isn't a region name associated to the endpoint then endpoint is
     * returned. A null endpoint gives the first region name.
     *
     * @param endpoint
     *      the glacier vault endpoint
     * @return
     *      region name or endpoint
     */
    public static String regionNameOf(String endpoint) {
        // A null endpoint maps to the first row's name, "US East (Northern Virginia)".
        if (endpoint == null) {
            return regionEndpoints[0][0];
        }
        // Linear scan with an exact, case-sensitive match on the host:
        // "glacier.eu-west-1.amazonaws.com" gives "EU (Ireland)", while
        // "GLACIER.eu-west-1.amazonaws.com" falls through to the line below.
        for (int i = 0; i < regionEndpoints.length; i++) {
            if (endpoint.equals(regionEndpoints[i][1])) {
                return regionEndpoints[i][0];
            }
        }
        // An unknown host comes back unchanged, so for a non-null argument the result is never
        // null.
        return endpoint;
    }

    /**
     * Replaces the leading 'glacier.' of an Amazon Glacier host name with the
     * given prefix, e.g. 'glacier.us-west-2.amazonaws.com' with 's3-' gives
     * 's3-us-west-2.amazonaws.com'.
     *
     * @param hostname
     *      the full hostname of the glacier vault
     * @param prefix
     *      the text that replaces 'glacier.'
     * @return
     *      the resulting host name, or null if hostname is not a
     *      'glacier.*.amazonaws.com' name
     */
    public static String applyEndpointPrefix(String hostname, String prefix) {
        // Both the "glacier." start and the ".amazonaws.com" end must match. substring drops the 8
        // characters of "glacier.", keeping the region and the domain.
        if (hostname != null && hostname.startsWith("glacier.") && hostname.endsWith(".amazonaws.com")) {
            return prefix + hostname.substring("glacier.".length());
        } else {
            return null;
        }
    }

    /**
     * Null until initClient runs; isConnected reports whether it has been set.
     */
    private GlacierClient client = null;
    /**
     * Stored and returned only; nothing in this class reads it to repeat a request.
     */
    private int retryLimit;
    private TransferMode transferMode = TransferMode.BINARY;
    /**
     * Set by enableResume. In downloadArchive it makes the local file open in append mode and adds
     * a byte range to the request. It is cleared in the finally blocks of uploadArchive,
     * downloadArchive and createDirectory, and by resetResume.
     */
    private boolean resuming;
    /**
     * Raw list of VaultInfo. listVaults replaces its contents, and removeDirectory drops the entry
     * of a vault it deletes.
     */
    private List vaultCache = new ArrayList();

    public GlacierFileSystem() {
    }

    /**
     * Shared parser for vault creation dates in listFiles. Times are read as UTC, and the Z
     * pattern letter expects a numeric zone such as "+0000".
     */
    private static DateFormat dateFormat = null;

    static {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public int getRetryLimit() {
        return this.retryLimit;
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    /**
     * Accepted and ignored; it changes no state.
     */
    public void setDebugEnabled(boolean b) {
    }

    public GlacierClient getClient() {
        return this.client;
    }
    /**
     * Both fields are set by initClient from the same session options that the client is built
     * from.
     */
    private ClientConfiguration clientConfiguration = null;
    private AWSCredentialsProvider credentialsProvider = null;

    @Override
    public void initClient() {
        // The session is prepared first, because the credentials, configuration and endpoint below
        // all come from getSessionOptions.
        ensureSession(false);
        this.credentialsProvider = createCredentialsProvider(getSessionOptions());
        this.clientConfiguration = createClientConfiguration(getSessionOptions());
        this.client = new GlacierClient(this.credentialsProvider, this.clientConfiguration);
        // The endpoint is a host name such as "glacier.us-west-2.amazonaws.com"; regionNameOf
        // turns it into a display name for logs.
        this.client.setEndpoint(getSessionOptions().getEndpoint());
        // Every new client starts at the root, which lists vaults.
        setCurrentDirectory("/");
    }

    /**
     * The access and secret keys are read once, so a later change to them in the session options
     * takes effect only after initClient runs again.
     */
    public static AWSCredentialsProvider createCredentialsProvider(SessionOptions sessionOptions
    ) {
        String accessKey = sessionOptions.getAccessKey();
        String secretKey = sessionOptions.getSecretKey();
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
        return new AWSStaticCredentialsProvider(credentials);
    }

    public static ClientConfiguration createClientConfiguration(SessionOptions so) {
        ClientConfiguration out = new ClientConfiguration();
        // Code 13 selects HTTPS and code 12 selects HTTP. Any other code leaves the ClientConfiguration
        // default in place.
        if (so.getProtocolCode() == 13) {
            out.setProtocol(Protocol.HTTPS);
        } else if (so.getProtocolCode() == 12) {
            out.setProtocol(Protocol.HTTP);
        }

        // Only the proxy host is guarded against null. Port, user, password and domain are copied
        // as they are, even when empty.
        if (so.getProxyOptions() != null) {
            ProxyOptions proxy = so.getProxyOptions();
            if (proxy.getHost() != null) {
                out.setProxyHost(proxy.getHost());
            }
            out.setProxyPort(proxy.getPort());
            out.setProxyUsername(proxy.getUser());
            out.setProxyPassword(proxy.getPassword());
            out.setProxyDomain(proxy.getDomain());
        }
        return out;
    }
     /**
      * One instance is shared by every transfer in this object. It is handed to the client,
      * started and finished around uploads, and cancelled by cancelTransfer.
      */
     private TransferProgress transferProgress = new TransferProgress();

    public void setTransferMode(TransferMode transferMode) {
        this.transferMode = transferMode;
    }

    /**
     * Cancellation goes only through the shared progress object; what it interrupts depends on how
     * the client and the stream copies check it.
     */
    public void cancelTransfer() {
        logger.debug("cancel Transfer performed");
        this.transferProgress.cancel();
    }

    @Override
    public void enableResume() throws FileSystemException {
        // Resume is refused in ASCII mode. Any other mode, including the default BINARY, sets the
        // flag.
        if (this.transferMode.equals(TransferMode.ASCII)) {
            throw new FileSystemException("Resume only supported for BINARY transfers");
        }
        this.resuming = true;
    }

    /**
     * Same effect as shutdown. It needs initClient to have created the client first.
     */
    public void close() {
        this.client.shutdown();
    }

    @Override
    public void refresh() {
        // Forces a vault reload, so the cache reflects the service even when it is not empty.
        ensureSession(true);
        listVaults(true);
    }

    public void cancelAndClose() {
        // The transfer is cancelled before the client is shut down, so a running transfer sees the
        // cancel first.
        cancelTransfer();
        close();
    }

    @Override
    public String getCurrentPath() {
        log("Current path: " + currentDirectory(), false);
        return currentDirectory();
    }

    /**
     * Uploads archive to Amazon Glacier
     *
     * @param fileItem the representation of file
     * @param path remote path of the archive
     * @return upload handle, or null on failure
     */
    public UploadHandle uploadArchive(FileItem fileItem, String path, boolean resume, FileMetadata metaData) {
        ensureSession(true);
        InputStream in = null;
        try {
            // Logs the raw path, the transfer mode label and whether the session asks for GZip
            // compression.
            log("PUT " + " to " + path + ", Transfer Mode:" + this.transferMode.getLabel() + " " + (getSessionOptions().isCompressed() ? "GZip Compressed" : ""), true);
            String archivePath = normalizePath(path);

            // findVault returns null for the root path and for an unknown vault. The exception
            // thrown then goes to handleError, and the method returns null.
            VaultInfo vault = findVault(archivePath);
            if (vault == null) {
                throw new FileSystemException("Vault is not found");
            }

            // objectKeyOf gives null when the path names only a vault, so an upload straight to
            // "/vault" is refused. The key is used only for this check.
            String objectKey = objectKeyOf(archivePath);
            if (objectKey == null) {
                throw new FileSystemException("Key is not found");
            }

            in = fileItem.openStream();

            // The tree hash reads the whole stream, and reset rewinds it so the body below sends
            // the same bytes. This relies on the stream from openStream supporting reset back to
            // its start.
            String checksum = ChecksumUtils.treeHash(in, transferProgress);
            in.reset();

            if (this.transferProgress != null) {
                this.transferProgress.start();
            }

            // The client reports the body's progress to the shared progress object.
            this.client.setTransferProgress(this.transferProgress);


            // The key sent to the service is built from the path as given rather than the
            // normalized one, together with the file item and session options.
            String objectPath = ArchivePathBuilder.buildUploadPath(path, fileItem,
                    getSessionOptions(), true);

            String vaultName = vault.name;

            UploadRequest uploadRequest = new UploadRequest();
            uploadRequest.accountId = null;
            uploadRequest.key = objectPath;
            uploadRequest.vaultName = vaultName;
            uploadRequest.checksum = checksum;
            uploadRequest.body = in;
            // The declared length comes from the file item, not from the bytes read while hashing.
            uploadRequest.contentLength = fileItem.getLength();
            UploadResult uploadResult = client.uploadArchive(uploadRequest);
            // The archive id assigned by the service is the only thing the returned handle
            // carries.
            String id = uploadResult.archiveId;

            if (this.transferProgress != null) {
                this.transferProgress.finish();
            }

            log("Succeeded", false);

            return new UploadHandle(id);
        } catch (Exception ex) {
            this.handleError(ex);
            return null;
        } finally {
            // The resume flag is cleared whether or not the upload succeeded. The resume parameter
            // itself is not read.
            this.resuming = false;
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Starts a job on the named vault with caller-supplied parameters. The returned job id is the
     * value downloadArchive later expects in DownloadOptions.jobId.
     */
    public String initiateJob(String vaultName, JobParameters request) {
        ensureSession(true);

        InitiateJobRequest initiateRequest = new InitiateJobRequest();
        initiateRequest.accountId = null;
        initiateRequest.vaultName = vaultName;
        initiateRequest.jobParameters = request;
        InitiateJobResult response = this.client.initiateJob(initiateRequest);
        return response.jobId;
    }

    /**
     *
     * @param request job status request
     * @return status
     */
    public String getJobStatus(JobStatusRequest request) {
        // Unlike most operations, this does not call ensureSession first; the request is passed to
        // the client as given.
        JobStatusResult response = this.client.getJobStatus(request);
        return response.status;
    }

    /**
     * Downloads the output of a retrieval job to a local file.
     *
     * @param localPath local file to write
     * @param remotePath remote path of the archive
     * @param options download options holding the job id
     */
    @Override
    public void downloadArchive(String localPath, String remotePath,
            DownloadOptions options) {
        // The outer try catches every Throwable and rethrows it through sneakyThrow, so checked
        // exceptions, including the hash mismatch raised in the finally block, reach the caller
        // undeclared.
        try {
            String vaultName = vaultNameOf(remotePath);
            String objectKey = objectKeyOf(remotePath);
            String jobId = null;
            if (options != null) {
                jobId = options.jobId;
            }

            OutputStream out = null;
            DownloadResponse downloadFile = null;

            TreeHashInputStream tree = null;


            // These two checks throw before the inner try, so they skip handleError and go
            // straight to the caller.
            if (vaultName == null) {
                throw new FileSystemException("Vault name is null");
            }

            if (jobId == null) {
                throw new FileSystemException("JobID is null");
            }

            try {
                File localFile = new File(localPath);
                // Creating the file first means length() below is 0 for a new file instead of
                // failing.
                if (!localFile.exists()) {
                    localFile.createNewFile();
                }

                // When resuming with a 1048576-byte local file, the request asks for
                // "bytes=1048576-", and the stream opened in append mode adds the rest after the
                // existing bytes.
                long downloadOffset = this.resuming ? localFile.length() : 0;


                out = new FileOutputStream(localFile, resuming);

                log("GET Job " + jobId + " to: " + localPath, true);
                DownloadRequest downloadRequest = new DownloadRequest();
                downloadRequest.vaultName = vaultName;
                downloadRequest.jobId = jobId;
                if (resuming) {
                    downloadRequest.range = "bytes=" + downloadOffset + "-";
                }
                downloadFile = this.client.download(downloadRequest);

                // TreeHashInputStream builds the tree hash of exactly the bytes copied; when
                // resuming, that is only the requested range.
                tree = new TreeHashInputStream(new BufferedInputStream(downloadFile.content));
                if (this.transferProgress != null) {
                    // Progress position starts from zero for this download.
                    this.transferProgress.position = 0;
                }
                transfer(tree, out, this.transferProgress);

                // Verification happens only when ArchiveIndex knows the archive. It then runs if
                // the session uses compression or asks for checksum checks.
                ArchiveInfo info = ArchiveIndex.getInstance().findArchive(
                        getSessionOptions().getEndpoint(), vaultName, objectKey);
                if (info != null) {
                    DownloadHandler downloadHandler = ArchivePathBuilder.buildDownloadHandler(
                            info, localFile, getSessionOptions());

                    if (downloadHandler == null) {
                        throw new FileSystemException("Cannot get the download handler");
                    }

                    if (getSessionOptions().isCompressed()
                            || getSessionOptions().isVerifyChecksum()) {
                        FileUtil.verify(FileItem.forFile(localFile), downloadHandler);
                    }
                }
            } catch (IOException ex) {
                handleError(ex);
                return;
            } catch (NoSuchAlgorithmException ex) {
                handleError(ex);
                return;
            } catch (Exception ex) {
                handleError(ex);
                return;
            } finally {
                // Cleared before cleanup so the next transfer starts without resume, whatever
                // happened here.
                this.resuming = false;
                try {
                    // The hash stream is closed before its tree hash is read below.
                    if (tree != null) {
                        tree.close();
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ignored) {
                }

                // The hash check needs both an opened stream and a response. It compares hex
                // strings ignoring case and is skipped when the service sent no checksum.
                if (tree != null && downloadFile != null) {
                    try {
                        String hash = tree.getTreeHash();
                        String expectedHash = downloadFile.checksum;

                        if (expectedHash != null && !hash.equalsIgnoreCase(expectedHash)) {
                            // Thrown from the finally block, this replaces any earlier outcome and
                            // escapes through the outer catch.
                            throw new FileSystemException("Client side computed hash doesn't match server side hash; "
                                    + "possible data corruption");
                        }
                    } catch (IOException ex) {
                        throw ex;
                    }
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws; the throw keyword only tells the compiler the method ends
            // here.
            throw sneakyThrow(thrown);
        }
    }
    private List listVaults(boolean forceRefresh) {
        boolean doRefresh = forceRefresh;
        // An empty cache always forces a reload, so an account with no vaults calls the service on
        // every lookup.
        if (this.vaultCache.size() == 0) {
            doRefresh = true;
        }

        List out;
        if (doRefresh) {
            ensureSession(true);
            // The endpoint from the session options is turned into a region name for the log line.
            String regionName = regionNameOf(getSessionOptions().getEndpoint());
            log("LIST Vaults for endpoint "
                    + ((regionName == null)
                    ? getSessionOptions().getEndpoint()
                    : regionName), true);

            ListVaultsResult result = null;
            try {
                ListVaultsRequest request = new ListVaultsRequest();
                // Glacier accepts "-" as the account that owns the credentials.
                request.accountId = "-";
                result = client.listVaults(request);
                out = result.getVaults();

                // The cache is replaced under the lock on this object. If the service call fails
                // and handleError returns, the previous contents stay and are returned.
                synchronized (this) {
                    this.vaultCache.clear();
                    this.vaultCache.addAll(out);
                }
            } catch (AmazonServiceException ex) {
                handleError(ex);
            } catch (AmazonClientException ex) {
                handleError(ex);
            }
            log("Succeeded", false);
        } else {
            log("LIST Vaults (cached)", true);
        }
        // Returns the live cache list rather than a copy, so callers see later reloads and
        // removals.
        return this.vaultCache;
    }

    /**
     * Finds the vault named by the given path, first in the cached vault
     * list and then in a freshly loaded one.
     *
     * @param path remote path
     * @return the vault, or null if it is not found
     */
    public synchronized VaultInfo findVault(String path) {
        // The root path names no vault, so there is nothing to find.
        if (isVaultPath(path)) {
            return null;
        }
        String vaultName = vaultNameOf(path);
        if (isVaultPath(vaultName)) {
            return null;
        }
        // The cached list is tried first. A miss forces a reload below, so every lookup of an
        // unknown vault costs one service call.
        List vaults = listVaults(false);
        if (vaults != null) {
            for (int i = 0; i < vaults.size(); i++) {
                VaultInfo vault = (VaultInfo) vaults.get(i);
                if (vault.name.equals(vaultName)) {
                    return vault;
                }
            }
        }
        List refreshedVaults = listVaults(true);
        for (int i = 0; i < refreshedVaults.size(); i++) {
            VaultInfo vault = (VaultInfo) refreshedVaults.get(i);
            if (vault.name.equals(vaultName)) {
                return vault;
            }
        }
        // Reached only when the vault is absent even after the reload.
        logger.warn("Vault not found with name:" + vaultName);
        return null;
    }

     /**
     * Lists the vaults, or the archives and folders under the given path.
     *
     * @param path remote path
     * @return the entries found
     */
    public FileListEntry[] listFiles(String path) {
        // findVault below is also called for the root path, where it returns null; its result is
        // used only in the archive branch.
        ensureSession(true);

        List list = null;
        List folderList = null;
        try {
            String remotePath = normalizePath(path);
            log("LIST " + remotePath, true);

            VaultInfo vaultInfo = findVault(remotePath);

            // entry type 1 marks an archive, 2 a vault or folder
// put vault list into the List
            if (isVaultPath(remotePath)) {
                // The vault branch uses the cache and reloads only when the cache is empty.
                List vaults = listVaults(false);
                list = new ArrayList(vaults.size());
                for (int i = 0; i < vaults.size(); i++) {
                    VaultInfo vault = (VaultInfo) vaults.get(i);
                    Date creationDate = null;
                    try {
                        // A creation date that does not fit dateFormat leaves the entry's date
                        // null instead of failing the listing.
                        creationDate = dateFormat.parse(vault.creationDate);
                    } catch (ParseException ignored) {
                    }
                    list.add(FileListEntry.create(5,
                            (short) 2,
                            null, vault.name, vault.size.longValue(),
                            creationDate));
                }
            } else {
                // A null key means the vault's top level, listed with an empty prefix. Otherwise a
                // trailing slash is added, so key "a/b" becomes "a/b/" and matches only entries
                // below that folder.
                String parentKey = objectKeyOf(remotePath);
                if (parentKey == null) {
                    parentKey = "";
                } else {
                    if (!parentKey.endsWith("/")) {
                        parentKey = parentKey + "/";
                    }
                }

                // prefixOf from AbstractFileSystem turns the parent key into the prefix
                // ArchiveIndex searches with.
                String prefix = AbstractFileSystem.prefixOf(parentKey);

                list = new ArrayList();
                folderList = new ArrayList();
// add archive object to the list

                List archives = ArchiveIndex.getInstance().listArchives(
                        getSessionOptions().getEndpoint(),
                        vaultInfo.name, prefix, '/');

                for (int i = 0; i < archives.size(); i++) {
                    ArchiveInfo file = (ArchiveInfo) archives.get(i);
                    String fileName = file.key;

                    // An archive whose key equals the prefix is the folder's own placeholder and
                    // is not listed as a file.
                    if (!fileName.equals(prefix)) {
                        String fullPath;
                        // Keys become full paths under the vault: in vault "v", key "a/b.txt"
                        // gives "/v/a/b.txt" and key "/x" gives "/v/x", so no double slash
                        // appears.
                        if (fileName.startsWith("/")) {
                            fullPath = '/' + vaultInfo.name + fileName;
                        } else {
                            fullPath = '/' + vaultInfo.name + '/' + fileName;
                        }
                        list.add(FileListEntry.create(5,
                                (short) 1,
                                null, fullPath, file.size, file.lastModified));
                    }
                }


// add virtual folder to the list
                List folders = ArchiveIndex.getInstance().listPrefixes(
                        getSessionOptions().getEndpoint(),
                        vaultInfo.name, prefix, '/');

                for (int i = 0; i < folders.size(); i++) {
                    String folderName = (String) folders.get(i);

                    // The root prefix is skipped.
                    if (folderName.equals("/")) {
                        logger.warn("Skipping prefix " + folders.get(i));
                        continue;
                    }

                    // A trailing slash is dropped before the full path is built, so "a/c/" in
                    // vault "v" becomes "/v/a/c".
                    if (folderName.endsWith("/")) {
                        folderName = folderName.substring(0, folderName.length() - 1);
                    }


                    String fullPath;
                    if (folderName.startsWith("/")) {
                        fullPath = '/' + vaultInfo.name + folderName;
                    } else {
                        fullPath = '/' + vaultInfo.name + '/' + folderName;
                    }
                    folderList.add(
                            FileListEntry.create(
                            5,
                            (short) 2,
                            null, fullPath,
                            0L, null));
                }
            }
        } catch (Exception e) {
            // On failure, handleError decides what happens. If it returns, whatever was collected
            // so far is used below.
            handleError(e);
        }

//folderList add to top
        if (folderList != null) {
            // Folders go in front of archives, and each group keeps the order ArchiveIndex
            // returned.
            list.addAll(0, folderList);
        }

        FileListEntry[] result = new FileListEntry[list.size()];
        list.toArray(result);

        log("Succeeded", false);
        return result;
    }

    @Override
    public String[] listNames(String directory, boolean directoriesOnly) throws FileSystemException {
        try {
            String vaultPath = normalizePath(directory);
            log("LIST " + vaultPath, true);
            // The root path always reloads vaults here, unlike listFiles, which uses the cache.
            if (isVaultPath(vaultPath)) {
                //vault
                List vaults = listVaults(true);
                String[] names = new String[vaults.size()];
                for (int i = 0; i < names.length; i++) {
                    VaultInfo vault = (VaultInfo) vaults.get(i);
                    names[i] = vault.name;
                }
                log("Succeeded", false);
                return names;
            } else {
                //ArchiveObject
                VaultInfo vaultInfo = findVault(vaultPath);
                // The key is passed without a trailing slash, and the names returned are the raw
                // archive keys rather than full paths.
                String parentKey = objectKeyOf(vaultPath);
                
                List list = ArchiveIndex.getInstance().listArchives(
                        getSessionOptions().getEndpoint(),
                        vaultInfo.name, parentKey, '/');
                
                String[] names = new String[list.size()];
                for (int i = 0; i < names.length; i++) {
                    ArchiveInfo file = (ArchiveInfo) list.get(i);
                    names[i] = file.key;
                }
                log("Succeeded", false);
                return names;
            }
        } catch (FileSystemException ex) {
            // Only the message is carried over; the original exception type and cause are not
            // kept.
            throw new FileSystemException(ex.getMessage());
        }
    }

    /**
     * Deleteing the file
     *
     * @param remotePath the path of file you need to delete
     */
    public void deleteFile(String remotePath) throws FileSystemException {
        ensureSession(true);
        String normalizedPath = normalizePath(remotePath);
        String vaultName = vaultNameOf(normalizedPath);
        String fileName = objectKeyOf(normalizedPath);

        // A path must name both a vault and a key, so a vault-only path cannot be removed here.
        if (vaultName == null || fileName == null) {
            throw new FileSystemException("Cannot delete file: vaultName or objectKey is null");
        }

        // The service deletes by archive id, which comes only from ArchiveIndex, so archives the
        // index does not know cannot be deleted.
        ArchiveInfo fileInfo = ArchiveIndex.getInstance().findArchive(
                getSessionOptions().getEndpoint(), vaultName, fileName);

        if (fileInfo == null || fileInfo.archiveId == null) {
            throw new FileSystemException("Cannot delete file: archiveId is not know.");
        }

        try {
            log("Delete " + normalizedPath + ", " + "archiveId=" + fileInfo.archiveId, true);
            DeleteArchiveRequest deleteRequest = new DeleteArchiveRequest();
            deleteRequest.accountId = null;
            deleteRequest.vaultName = vaultName;
            deleteRequest.archiveId = fileInfo.archiveId;
            // The ArchiveIndex entry is not removed by this method.
            client.deleteArchive(deleteRequest);

            log("Succeeded", false);
        } catch (Exception ex) {
            this.handleError(ex);
        }
    }

    /**
     * Rename is not supported; this always throws.
     *
     * @param path existing files/folder name
     * @param newPath New name or new path for existing files/folders
     */
    public void rename(String path, String newPath) throws FileSystemException {
        throw new FileSystemException("Rename is not supported.");
    }

    /**
     * Deletes the placeholder archive of a folder, or the vault itself when
     * the path names only a vault.
     *
     * @param dirPath the full path to the remote folder that needs to be deleted
     */
    public void removeDirectory(String dirPath) {
        ensureSession(true);
        // The trailing slash is added before normalizing, so "/v/a" and "/v/a/" are handled alike.
        if (!dirPath.endsWith("/")) {
            dirPath = dirPath + "/";
        }

        String normalizedPath = normalizePath(dirPath);
        String vaultName = vaultNameOf(normalizedPath);
        String fileName = objectKeyOf(normalizedPath);

        try {
            // With no key, a path with a vault name deletes the vault itself; with neither, it
            // fails.
            if (vaultName == null || fileName == null) {
                // Delete vault
                if (vaultName != null) {
                    log("Rm vault " + vaultName, true);
                    DeleteVaultRequest deleteVaultRequest = new DeleteVaultRequest();
                    deleteVaultRequest.accountId = null;
                    deleteVaultRequest.vaultName = vaultName;
                    client.deleteVault(deleteVaultRequest);

                    // The deleted vault's first matching entry is dropped, so later cached
                    // listings omit it without a reload.
                    synchronized (this.vaultCache) {
                        for (int i = 0; i < this.vaultCache.size(); i++) {
                            VaultInfo vaultInfo = (VaultInfo) this.vaultCache.get(i);
                            if (vaultName.equals(vaultInfo.name)) {
                                this.vaultCache.remove(i);
                                break;
                            }
                        }
                    }

                    log("Succeeded", false);
                } else {
                    throw new FileSystemException("Cannot Rmdir: vaultName and objectKey is null");
                }
            } else {
                // A folder's removal deletes only the placeholder archive recorded under its key.
                // Archives whose keys start with that folder are left untouched.
                ArchiveInfo fileInfo = ArchiveIndex.getInstance().findArchive(
                        getSessionOptions().getEndpoint(), vaultName, fileName);
                if (fileInfo == null || fileInfo.archiveId == null) {
                    throw new FileSystemException("Cannot Rmdir: archiveId is not know.");
                }

                log("Rmdir " + normalizedPath + ", " + "archiveId=" + fileInfo.archiveId, true);
                DeleteArchiveRequest deleteRequest = new DeleteArchiveRequest();
                deleteRequest.accountId = null;
                deleteRequest.vaultName = vaultName;
                deleteRequest.archiveId = fileInfo.archiveId;
                client.deleteArchive(deleteRequest);

                log("Succeeded", false);
            }
        } catch (Exception ex) {
            this.handleError(ex);
        }
    }
    /**
     * Creates a vault, or a folder placeholder archive inside a vault.
     *
     * @param folderName remote path of the vault or folder
     */
    public void createDirectory(String folderName, DirectoryOptions options) {
        ensureSession(true);
        InputStream uploadStream = null;
        try {
            log("Mkdir " + folderName, true);
            // The trailing slash makes the key computed below end in "/", the form that listFiles
            // and changeDirectory look up.
            String parentPath = normalizePath(folderName);
            if (!parentPath.endsWith("/")) {
                parentPath += "/";
            }
            // For a new vault this is null; it is needed only in the folder branch below.
            VaultInfo vaultInfo = findVault(parentPath);
            // The root path cannot be created and returns quietly; the finally block still runs.
            if (isVaultPath(folderName)) {
                return;
            }
            // With no key, the path names a vault, and that vault is created.
            if (objectKeyOf(folderName) == null) {
                String vaultName = vaultNameOf(parentPath);
                if (vaultName != null) {
                    //create vault
                    CreateVaultRequest createRequest = new CreateVaultRequest();
                    createRequest.accountId = null;
                    createRequest.vaultName = vaultName;
                    client.createVault(createRequest);
                } else {
                    throw new FileSystemException("Cannot find the vault");
                }
            } else {
                String objectKey = objectKeyOf(parentPath);
                // A folder is a one-byte archive holding the character '0', stored only so the key
                // exists.
                byte[] body = new byte[1];
                body[0] = '0';

                uploadStream = new ByteArrayInputStream(body);
                // A ByteArrayInputStream ignores the read limit and marks position 0, so the reset
                // after hashing returns to the single byte.
                uploadStream.mark(-1);

                String checksum = ChecksumUtils.treeHash(uploadStream, transferProgress);

                uploadStream.reset();

                Date currentTime = new Date();

                // The key sent to the service is derived from the folder key and the current time;
                // the index below records the plain folder key.
                String folderPath = ArchivePathBuilder.buildFolderPath(objectKey, currentTime, true);

                String vaultName = vaultInfo.name;

                //create folder here
                UploadRequest uploadRequest = new UploadRequest();
                uploadRequest.accountId = null;
                uploadRequest.key = folderPath;
                uploadRequest.vaultName = vaultName;
                uploadRequest.checksum = checksum;
                uploadRequest.body = uploadStream;
                uploadRequest.contentLength = new Long(body.length);
                UploadResult uploadResult = client.uploadArchive(uploadRequest);
                String archiveId = uploadResult.archiveId;

                //update Info
                ArchiveInfo archiveInfo = new ArchiveInfo();
                archiveInfo.setKey(objectKey);
                archiveInfo.lastModified = currentTime;
                archiveInfo.size = body.length;
                archiveInfo.archiveId = archiveId;


                ArchiveIndex.getInstance().putArchive(
                        getSessionOptions().getEndpoint(), vaultName, objectKey, archiveInfo);

                // Records the creation as an "m" event with the folder key, size and archive id.
                FileEventLogger.log("m",
                        getSessionOptions(), archiveInfo.key, true, archiveInfo.size,
                        "archiveid=" + archiveInfo.archiveId);
                log("Succeeded", false);
            }
        } catch (Exception ex) {
            handleError(ex);
        } finally {
            // Cleared here as in the transfers, so a pending resume is dropped by any directory
            // creation.
            this.resuming = false;
            if (uploadStream != null) {
                try {
                    uploadStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
    
        /**
     * create directory, reporting failures through the error handler
     *
     * @param folderName path of folder needs to be created
     * @return always true
     */
    private boolean createDirectoryQuietly(String folderName) {
        // Failures are reported inside createDirectory through handleError, so the result is true
        // whenever this returns.
        createDirectory(folderName, null);
        return true;
    }
    /**
     * set the current working directory of remote files
     *
     * @param remotePath new remote path
     */
    public void changeDirectory(String remotePath) {
        ensureSession(true);
        String cpath = remotePath;

        // A relative path is appended to the current directory, so "/v/" and "a" give "/v/a".
        if (!cpath.startsWith("/")) {
            cpath = currentDirectory() + cpath;
        }
        try {
            String vaultName;
            // folder ends with /
            String folderPath = normalizePath(cpath + "/");

            if (isVaultPath(folderPath)) {
                setCurrentDirectory(folderPath);
                return;
            }

            // A vault-only path is accepted without asking the service whether the vault exists.
            if ((vaultName = vaultNameOf(folderPath)) != null) {
                String objectKey;

                if ((objectKey = objectKeyOf(folderPath)) == null) {
                    // no checking for vault
                    setCurrentDirectory(folderPath);
                    return;
                }

                // A folder is treated as existing only when ArchiveIndex holds a placeholder under
                // its key.
                ArchiveInfo info = ArchiveIndex.getInstance().findArchive(
                        getSessionOptions().getEndpoint(), vaultName, objectKey);

                if (info == null) {
                    // Attempt to create the folder if it doesn't already exist.
                    logWarning("Warning: Folder placeholder does not exist. "
                            + "You can suppress this warning by creating the folder: "
                            + folderPath);
                    // createDirectory records the placeholder under the same key; the lookup is
                    // retried only once it is there. The setCurrentDirectory below runs either way.
                    createDirectoryQuietly(folderPath);
                    // On the recursive call the lookup succeeds, so the missing-placeholder branch
                    // is skipped and the recursion stops after one level.
                    if (ArchiveIndex.getInstance().findArchive(
                            getSessionOptions().getEndpoint(), vaultName, objectKey) != null) {
                        changeDirectory(cpath);
                    }
                }
                setCurrentDirectory(folderPath);

            } else {
                logWarning("Vault is not found");
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * sneakyThrow lets this throw the checked FileSystemException although the method declares
     * none.
     */
    public void transferFile(String src, FileTransferListener client, String path, boolean resume, long size, FileMetadata metadata) {
        throw sneakyThrow(new FileSystemException("Operation not supported."));
    }

    public boolean isResuming() {
        return this.resuming;
    }

    public void resetResume() {
        this.resuming = false;
    }

    /**
     * Rebuilds a handle for an upload that was already started, taking the vault and key from the
     * file item's path as given. Either argument being null gives null.
     */
    public MultipartUploadHandle newUploadHandle(String multipartUploadId, FileItem fileItem) {
        if (multipartUploadId == null || fileItem == null) {
            return null;
        } else {
            String path = fileItem.getPath();
            String vaultName = vaultNameOf(path);
            String objectKey = objectKeyOf(path);
            return new MultipartUploadHandle(multipartUploadId, vaultName, objectKey);
        }
    }

    public MultipartUploadHandle startMultipartUpload(FileItem fileItem, String path, FileMetadata metadata, long partSize) {
        ensureSession(true);

        String normalizedPath = normalizePath(path);
        String vaultName = vaultNameOf(normalizedPath);
        String fileName = objectKeyOf(normalizedPath);

        // Without both a vault and a key, this returns null without logging or calling
        // handleError.
        if (vaultName == null || fileName == null) {
            return null;
        }

        try {
            if (this.transferProgress != null) {
                this.transferProgress.start();
            }

            log("Multipart Start Upload for " + normalizedPath, true);
            // The part size is sent as a decimal string, and the same value must later be passed
            // to uploadPart to compute the ranges.
            String partSizeStr = Long.toString(partSize);
            String objectPath = ArchivePathBuilder.buildUploadPath(normalizedPath,
                    fileItem, getSessionOptions(), true);

            MultipartStartRequest startRequest = new MultipartStartRequest();
            startRequest.accountId = null;
            startRequest.key = objectPath;
            startRequest.vaultName = vaultName;
            startRequest.partSize = partSizeStr;
            MultipartStartResult response = client.startMultipartUpload(startRequest);


            String uploadId = response.uploadId;
            // The handle keeps the plain key, not the object path sent to the service.
            return new MultipartUploadHandle(uploadId, vaultName, fileName);
        } catch (Exception ex) {
            this.handleError(ex);
        }
        return null;
    }

    public MultipartPartResult uploadPart(MultipartUploadHandle handle,
            FileItem fileItem, int partNumber, long partsize) {
        ensureSession(true);

        RangeInputStream ranged = null;
        InputStream in = null;
        log("Multipart Upload Part " + partNumber, true);
        try {
            String uploadId = handle.uploadId;
            long fileSize = fileItem.getLength();

            // Compute the part size
            long overflow = (fileSize % partsize > 0) ? 1 : 0;
            long numParts = fileSize / partsize + overflow;
            // Multiplying by the long part size does the arithmetic in long, so large offsets do
            // not wrap as int.
            long offset = partNumber * partsize;
            long length = partsize;


            if (partNumber < numParts - 1) {
                length = partsize;
            } else {
                length = fileSize % partsize;
                if (length == 0) {
                    length = partsize;
                }
            }


            in = fileItem.getInputStream();

            // The range stream exposes only this part's bytes of the file.
            ranged = new RangeInputStream(in, offset, length);

            String checksum;
            String treehash = null;
            try {
                // The whole range is read once only to hash it; the bytes read are discarded.
                TreeHashInputStream tree = new TreeHashInputStream(ranged);
                byte[] buf = new byte[1024];
                while (tree.read(buf, 0, buf.length) != -1);
                tree.close();

                // The part's checksum is combined from the digests collected while reading.
                checksum = ChecksumUtils.treeHashOfChecksums(tree.getChecksums());
                List hashes = tree.getChecksums();
                // The chunk digests are also kept as hex joined by ";", e.g. "h1;h2" for two
                // chunks. For an empty range this stays null. The string travels back in the
                // result so the whole archive's hash can be built later.
                if (hashes.size() > 0) {
                    treehash = "";
                    for (int i = 0; i < hashes.size(); i++) {
                        treehash += HexCodec.encode((byte[]) hashes.get(i));
                        if (i < hashes.size() - 1) {
                            treehash += ";";
                        }
                    }
                }
            } catch (Exception e) {
                // Wrapped failures fall to the outer catch and go to handleError.
                throw new AmazonClientException("Unable to compute hash", e);
            }
            // Rewinds to the start of the range so the request body carries the bytes that were
            // hashed.
            ranged.reset();

            if (this.transferProgress != null) {
                this.transferProgress.position = 0;
                this.client.setTransferProgress(this.transferProgress);
            }

            MultipartPartRequest partRequest = new MultipartPartRequest();
            partRequest.accountId = null;
            partRequest.checksum = checksum;
            partRequest.body = ranged;
            partRequest.range = "bytes " + offset + "-"
                    + (offset + length - 1) + "/*";
            partRequest.vaultName = handle.vaultName;
            partRequest.uploadId = uploadId;
            client.uploadPart(partRequest);

            log("Succeeded", false);
            if (this.transferProgress != null) {
                this.transferProgress.finish();
            }

            // The result carries the full file size, which completeMultipartUpload needs as the
            // archive size.
            return new MultipartPartResult(partNumber, fileItem.getIdentifier(),
                    treehash, fileSize);
        } catch (Exception ex) {
            this.handleError(ex);
        } finally {
            // Only the range stream is closed here.
            if (ranged != null) {
                try {
                    ranged.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    public MultipartCompleteResult completeMultipartUpload(MultipartUploadHandle handle, long fileSize, String treeHash) {
        ensureSession(true);
        log("Multipart Complete Upload", true);
        try {
            String uploadId = handle.uploadId;
            String vaultName = handle.vaultName;
            // The size of the whole archive is sent as a decimal string, and treeHash must be the
            // whole archive's tree hash supplied by the caller.
            String archiveSize = Long.toString(fileSize);

            MultipartCompleteRequest completeRequest = new MultipartCompleteRequest();
            completeRequest.accountId = null;
            completeRequest.archiveSize = archiveSize;
            completeRequest.uploadId = uploadId;
            completeRequest.checksum = treeHash;
            completeRequest.vaultName = vaultName;
            MultipartCompleteResponse response = client.completeMultipartUpload(completeRequest);

            String archiveId = response.archiveId;
            String location = response.location;

            // Combines the service's location and archive id with the handle's upload id and key.
            return new MultipartCompleteResult(location, uploadId,
                    handle.key, treeHash, archiveId);
        } catch (Exception ex) {
            this.handleError(ex);
        }
        return null;
    }

    public void abortMultipartUpload(MultipartUploadHandle handle) {
        ensureSession(true);
        log("Multipart Abort Upload", true);
        try {
            // Aborts by upload id and vault name from the handle; any failure goes to handleError.
            MultipartAbortRequest request = new MultipartAbortRequest(handle.uploadId, handle.vaultName);
            this.client.abortMultipartUpload(request);
        } catch (Exception ex) {
            this.handleError(ex);
        }
    }

    @Override
    public boolean isConnected() {
        // True once initClient has created a client. shutdown and close do not clear it.
        if (this.client != null) {
            return true;
        }
        return false;
    }

    @Override
    public void shutdown() {
        // Same call as close, and it also needs initClient to have run.
        this.client.shutdown();
    }

    @Override
    public String[] getCapabilities() {
        // No capabilities are advertised.
        return new String[0];
    }

    @Override
    public long getFileSize(String path) {
        // Unlike the operations below, this throws an unchecked exception.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setModificationTime(String path, Date timestamp) throws FileSystemException {
        throw new FileSystemException("Operation is not available");
    }

    public void setMetadata(String path, FileMetadata metadata) throws FileSystemException {
        throw new FileSystemException("Operation is not available");
    }

    /**
     * Accepted and ignored, as is touchFile below.
     */
    public void setAccessControl(String path) {
    }

    public void touchFile(String filePath) {
    }

    public FileMetadata getMetadata(String path) throws FileSystemException {
        throw new FileSystemException("Operation is not available");
    }

    public String getItemProperties(String path) {
        // Throws the checked FileSystemException through sneakyThrow, although the method declares
        // none.
        throw sneakyThrow(new FileSystemException("Operation not supported."));
    }

    public void setProgressListener(ProgressListener p) {
        // The listener is set on the shared progress object, so it receives progress from every
        // later transfer.
        this.transferProgress.listener = p;
    }

    public void setProgressListenerAndOffset(ProgressListener progressListener, long offset) {
        this.transferProgress.listener = progressListener;
        // The offset is stored with the listener on the same shared object.
        this.transferProgress.offset = offset;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and has no effect at runtime, so any Throwable is thrown as
        // it is. The RuntimeException return type is never produced; it only lets callers write
        // "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
