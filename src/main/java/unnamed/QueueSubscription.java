/*
 * Sets up job status notifications for one session. An SQS queue and an SNS topic are created on
 * endpoints derived from the session host, the queue gets a policy that lets the topic send to it,
 * and the queue is subscribed to the topic. JobScheduler puts topicArn on the jobs it starts,
 * receives from queueUrl through sqsClient, and calls deleteMessage once a status message is
 * handled. All setup happens in the constructor, so a failing service call there throws before a
 * subscription exists.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.Condition;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.Statement.Effect;
import com.amazonaws.auth.policy.actions.SQSActions;
import com.amazonaws.auth.policy.conditions.ArnCondition;
import com.amazonaws.auth.policy.conditions.ArnCondition.ArnComparisonType;
import com.amazonaws.auth.policy.internal.JsonPolicyWriter;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;

final class QueueSubscription
{
  /**
   * Package-visible so that JobScheduler can read the queue and pass the topic ARN to new jobs.
   */
  String queueUrl;
  String topicArn;
  AmazonSQSClient sqsClient;
  private AmazonSNSClient snsClient;
  private SessionOptions sessionOptions;
  /**
   * The scheduler whose activeJobs the notifications from this queue are matched against.
   */
  final JobScheduler owner;

  public QueueSubscription(JobScheduler owner, AWSCredentialsProvider senderCredentials, ClientConfiguration senderConfiguration, SessionOptions sessionOptions)
  {
    this.owner = owner;
    this.sqsClient = new AmazonSQSClient(senderCredentials, senderConfiguration);
    this.sqsClient.setEndpoint(
      GlacierFileSystem.applyEndpointPrefix(sessionOptions
      .getHost(), "sqs."));
    this.snsClient = new AmazonSNSClient(senderCredentials, senderConfiguration);
    this.snsClient.setEndpoint(
      GlacierFileSystem.applyEndpointPrefix(sessionOptions
      .getHost(), "sns."));
    this.sessionOptions = sessionOptions;

    // The queue name carries the session id, while every session on the same endpoint shares one
    // topic name.
    String queueName = "glacier-archive-transfer-crossftp-" + this.sessionOptions.getId();
    String topicName = "glacier-archive-transfer-crossftp";

    CreateQueueResult qr = this.sqsClient.createQueue(new CreateQueueRequest(queueName));
    this.queueUrl = qr.getQueueUrl();
    CreateTopicResult tr = this.snsClient.createTopic(new CreateTopicRequest(topicName));
    this.topicArn = tr.getTopicArn();
    // The policy and the subscription need the queue ARN, not its URL, so it is read back as an
    // attribute.
    GetQueueAttributesRequest gar = new GetQueueAttributesRequest(this.queueUrl).withAttributeNames(new String[] { "QueueArn" });
    GetQueueAttributesResult gqar = this.sqsClient.getQueueAttributes(gar);
    String queueArn = gqar.getAttributes().get("QueueArn");

    // allow the topic to send messages to the queue
    Policy policy = new Policy();
    Statement statement = new Statement(Effect.Allow);
    statement.setPrincipals(new ArrayList<Principal>(Arrays.asList(new Principal[] { Principal.AllUsers })));
    statement.setActions(new ArrayList<Action>(Arrays.asList(new Action[] { SQSActions.SendMessage })));
    statement.setResources(new ArrayList<Resource>(Arrays.asList(new Resource[] { new Resource(queueArn) })));
    // SendMessage is granted to any principal, but only when aws:SourceArn matches this topic's
    // ARN.
    statement.setConditions(Arrays.asList(new Condition[] { new ArnCondition(ArnComparisonType.ArnLike, "aws:SourceArn", this.topicArn) }));
    policy.setStatements(new ArrayList<Statement>(Arrays.asList(new Statement[] { statement })));

    // The policy is written as JSON and set as the queue's Policy attribute before the
    // subscription is made.
    SetQueueAttributesRequest sqr = new SetQueueAttributesRequest(this.queueUrl, mapOf(new String[] { "Policy", new JsonPolicyWriter().writePolicyToString(policy) }));
    this.sqsClient.setQueueAttributes(sqr);
    // Protocol sqs with the queue ARN as endpoint makes SNS deliver each notification published to
    // the topic into this queue.
    SubscribeRequest subscribeRequest = new SubscribeRequest(this.topicArn, "sqs", queueArn);
    this.snsClient.subscribe(subscribeRequest);
  }

  void deleteMessage(Message message) {
    try {
      this.sqsClient.deleteMessage(new DeleteMessageRequest(this.queueUrl, message.getReceiptHandle()));
    }
    catch (Exception e)
    {
      // a failed delete is ignored
    }
  }

  /**
   * Turns alternating keys and values into a HashMap; for example, ("Policy", json) gives one
   * entry. An odd count throws, and a repeated key keeps its last value.
   */
  private static Map<String, String> mapOf(String... pairs)
  {
    if (pairs.length % 2 != 0) {
      throw new IllegalArgumentException("Incorrect number of arguments passed.  Input must be specified as: key, value, key, value, ...");
    }

    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put(pairs[i], pairs[(i + 1)]);
    }
    return map;
  }
}
