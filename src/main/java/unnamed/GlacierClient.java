/*
 * Adapts the program's own request and result classes to the AWS SDK's Glacier client. Each
 * request method copies the request's fields into the SDK's request, makes the call (one per page
 * when listing vaults) and wraps the parts of the answer the program uses in its own result type.
 * setEndpoint picks the service endpoint the SDK client calls, and shutdown releases that client's
 * resources. A TransferProgress set through setTransferProgress wraps the body of every later
 * archive or part upload, so one tracker counts the bytes of every such upload until it is
 * replaced or set to null.
 */
package unnamed;

import java.io.InputStream;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.glacier.AmazonGlacierClient;
import com.amazonaws.services.glacier.model.*;

/**
 * The program's Glacier client: every call is handed on to the SDK's Glacier client. A null
 * accountId stands for "-", the account of the credentials. Upload bodies count their bytes into
 * the attached TransferProgress.
 */
public final class GlacierClient
{
  /**
   * The SDK client that every call goes through; it is created once and held for the client's
   * lifetime.
   */
  private final AmazonGlacierClient glacier;
  /**
   * When null, upload bodies are sent unwrapped and no bytes are counted.
   */
  private TransferProgress transferProgress = null;

  /**
   * The credentials provider and client configuration go straight to the SDK client.
   */
  public GlacierClient(AWSCredentialsProvider credentialsProvider, ClientConfiguration clientConfiguration)
  {
    this.glacier = new AmazonGlacierClient(credentialsProvider, clientConfiguration);
  }

  public void setEndpoint(String endpoint)
  {
    this.glacier.setEndpoint(endpoint);
  }

  public void shutdown()
  {
    this.glacier.shutdown();
  }

  public void setTransferProgress(TransferProgress transferProgress)
  {
    this.transferProgress = transferProgress;
  }

  /**
   * Glacier takes "-" as the account of the signing credentials, so a null accountId in any
   * request becomes "-".
   */
  private static String account(String accountId)
  {
    return accountId == null ? "-" : accountId;
  }

  /**
   * Wraps the body only while a tracker is attached, so counting can be switched off by setting it
   * to null.
   */
  private InputStream track(InputStream body)
  {
    return this.transferProgress == null ? body : this.transferProgress.track(body);
  }

  /**
   * Follows the service's markers until every vault is listed.
   */
  public ListVaultsResult listVaults(ListVaultsRequest request)
  {
    ListVaultsResult result = new ListVaultsResult();
    String marker = null;
    // The first request has a null marker and gets the first page; each later request passes the
    // marker of the page before.
    do {
      com.amazonaws.services.glacier.model.ListVaultsResult page = this.glacier.listVaults(
        new com.amazonaws.services.glacier.model.ListVaultsRequest().withAccountId(account(request.accountId))
          .withMarker(marker));
      for (DescribeVaultOutput vault : page.getVaultList()) {
        result.getVaults().add(new VaultInfo(vault.getVaultName(), vault.getSizeInBytes(), vault.getCreationDate()));
      }
      // The service gives no marker on the last page, which ends the loop; vaults are appended in
      // page order.
      marker = page.getMarker();
    } while (marker != null);
    return result;
  }

  public void createVault(CreateVaultRequest request)
  {
    this.glacier.createVault(new com.amazonaws.services.glacier.model.CreateVaultRequest()
      .withAccountId(account(request.accountId)).withVaultName(request.vaultName));
  }

  public void deleteVault(DeleteVaultRequest request)
  {
    this.glacier.deleteVault(new com.amazonaws.services.glacier.model.DeleteVaultRequest()
      .withAccountId(account(request.accountId)).withVaultName(request.vaultName));
  }

  /**
   * The program's key goes to the service as the archive description, and the body is tracked
   * before it is sent.
   */
  public UploadResult uploadArchive(UploadRequest request)
  {
    UploadArchiveRequest upload = new UploadArchiveRequest().withAccountId(account(request.accountId))
      .withVaultName(request.vaultName).withArchiveDescription(request.key)
      .withChecksum(request.checksum).withBody(track(request.body)).withContentLength(request.contentLength);
    // Only the archive id of the SDK result is kept.
    return new UploadResult(this.glacier.uploadArchive(upload).getArchiveId());
  }

  public void deleteArchive(DeleteArchiveRequest request)
  {
    this.glacier.deleteArchive(new com.amazonaws.services.glacier.model.DeleteArchiveRequest()
      .withAccountId(account(request.accountId)).withVaultName(request.vaultName).withArchiveId(request.archiveId));
  }

  /**
   * Initiates an archive or inventory retrieval job.
   */
  public InitiateJobResult initiateJob(InitiateJobRequest request)
  {
    // Each job parameter is copied one to one; fields the job type does not use stay null in the
    // SDK request.
    JobParameters parameters = request.jobParameters;
    com.amazonaws.services.glacier.model.InitiateJobResult result = this.glacier.initiateJob(
      new com.amazonaws.services.glacier.model.InitiateJobRequest().withAccountId(account(request.accountId))
        .withVaultName(request.vaultName).withJobParameters(new com.amazonaws.services.glacier.model.JobParameters()
          .withType(parameters.type).withFormat(parameters.format).withArchiveId(parameters.archiveId)
          .withSNSTopic(parameters.snsTopic)));
    return new InitiateJobResult(result.getJobId());
  }

  public JobStatusResult getJobStatus(JobStatusRequest request)
  {
    DescribeJobResult result = this.glacier.describeJob(
      new DescribeJobRequest().withAccountId(account(request.accountId)).withVaultName(request.vaultName)
        .withJobId(request.jobId));
    // The SDK's status code string is passed on unchanged.
    return new JobStatusResult(result.getStatusCode());
  }

  public DownloadResponse download(DownloadRequest request)
  {
    // The range is passed on as given, so a caller can ask for part of the job output.
    GetJobOutputResult result = this.glacier.getJobOutput(
      new GetJobOutputRequest().withAccountId(account(null)).withVaultName(request.vaultName)
        .withJobId(request.jobId).withRange(request.range));
    // The body stream is handed on unread, together with the checksum the service sent.
    return new DownloadResponse(result.getBody(), result.getChecksum());
  }

  public MultipartStartResult startMultipartUpload(MultipartStartRequest request)
  {
    // The part size is passed as the text the request holds.
    InitiateMultipartUploadResult result = this.glacier.initiateMultipartUpload(
      new InitiateMultipartUploadRequest().withAccountId(account(request.accountId)).withVaultName(request.vaultName)
        .withArchiveDescription(request.key).withPartSize(request.partSize));
    return new MultipartStartResult(result.getUploadId());
  }

  public void uploadPart(MultipartPartRequest request)
  {
    // Each part's body is tracked like a whole archive's.
    this.glacier.uploadMultipartPart(new UploadMultipartPartRequest().withAccountId(account(request.accountId))
      .withVaultName(request.vaultName).withUploadId(request.uploadId).withChecksum(request.checksum)
      .withRange(request.range).withBody(track(request.body)));
  }

  public MultipartCompleteResponse completeMultipartUpload(MultipartCompleteRequest request)
  {
    // archiveSize and checksum are passed on as text; the checksum must be the tree hash of the
    // whole archive.
    CompleteMultipartUploadResult result = this.glacier.completeMultipartUpload(
      new CompleteMultipartUploadRequest().withAccountId(account(request.accountId)).withVaultName(request.vaultName)
        .withUploadId(request.uploadId).withArchiveSize(request.archiveSize).withChecksum(request.checksum));
    return new MultipartCompleteResponse(result.getArchiveId(), result.getLocation());
  }

  public void abortMultipartUpload(MultipartAbortRequest request)
  {
    this.glacier.abortMultipartUpload(
      new AbortMultipartUploadRequest().withAccountId(account(null)).withVaultName(request.vaultName)
        .withUploadId(request.uploadId));
  }
}
