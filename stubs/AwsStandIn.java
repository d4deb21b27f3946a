/*
 * Stand-in for Amazon Glacier, SQS and SNS for local runs and tests. Clients reach it as the SDK's
 * HTTP proxy and the Host header picks the service; all state is kept in memory.
 * Usage: java stubs/AwsStandIn.java <port>
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AwsStandIn {
  static final int MIB = 1 << 20;
  static final String ACCOUNT = "000000000000", JSON = "application/json", JSON10 = "application/x-amz-json-1.0",
      INVALID = "InvalidParameterValueException", NOT_FOUND = "ResourceNotFoundException", TREE_HASH = "x-amz-sha256-tree-hash";
  static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  static final Map<String, Vault> vaults = new TreeMap<>();
  static final Map<String, Queue> queues = new HashMap<>();
  static final Map<String, Map<String, String>> topics = new HashMap<>(); // topic ARN -> queue ARN -> subscription ARN

  record Reply(int status, byte[] body, String... headers) {}
  record Json(String text) {
    public String toString() { return text; }
    byte[] bytes() { return text.getBytes(UTF_8); }
  }
  record Archive(String id, String description, String created, byte[] data, String hash) {}
  record Job(String json, byte[] output, String contentType) {}
  record Upload(long partSize, String description, TreeMap<Long, byte[]> parts) {}
  record Message(String id, String receipt, String body) {}
  record Queue(List<Message> messages, Map<String, String> attributes) {}

  static class Vault {
    final String name, arn, created = now();
    String inventoryDate;
    final Map<String, Archive> archives = new LinkedHashMap<>();
    final Map<String, Job> jobs = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();

    Vault(String name, String host) {
      this.name = name;
      arn = "arn:aws:glacier:" + region(host) + ":" + ACCOUNT + ":vaults/" + name;
    }
  }

  static class Fail extends RuntimeException {
    final int status;
    final String code;

    Fail(int status, String code, String message) {
      super(message);
      this.status = status;
      this.code = code;
    }
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
    server.createContext("/", AwsStandIn::handle);
    server.setExecutor(Executors.newFixedThreadPool(8));
    server.start();
    System.out.println("AwsStandIn listening on " + server.getAddress().getPort());
    System.out.flush();
  }

  /**
   * No request signature or credentials are checked here, whereas AWS rejects requests that are
   * unsigned or signed with unknown keys.
   */
  static void handle(HttpExchange x) throws IOException {
    try (x) {
      byte[] body = x.getRequestBody().readAllBytes();
      String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
      Reply r;
      try { // one lock for all state: a Glacier job may publish to SNS, which delivers to SQS
        synchronized (vaults) {
          r = host.startsWith("glacier.") ? glacier(x, host, body)
              : host.startsWith("sqs.") ? sqs(x.getRequestHeaders().getFirst("X-Amz-Target"), host, new String(body, UTF_8))
              : host.startsWith("sns.") ? sns(host, form(new String(body, UTF_8)))
              : reply(404);
        }
      } catch (RuntimeException e) {
        r = new Reply(500, e.toString().getBytes(UTF_8));
      }
      for (int i = 0; i < r.headers().length; i += 2) x.getResponseHeaders().add(r.headers()[i], r.headers()[i + 1]);
      x.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
      x.getResponseBody().write(r.body());
    }
  }

  // Glacier: REST with JSON bodies; routes are matched with the vault and item ids replaced by "*".
  static Reply glacier(HttpExchange x, String host, byte[] body) {
    Headers h = x.getRequestHeaders();
    String[] raw = x.getRequestURI().getRawPath().split("/"), p = new String[raw.length];
    String route = x.getRequestMethod() + " ";
    for (int i = 0; i < raw.length; i++) {
      p[i] = URLDecoder.decode(raw[i], UTF_8);
      if (i > 1) route += "/" + (i % 2 == 1 ? "*" : p[i]);
    }
    String loc = String.join("/", Arrays.copyOf(raw, Math.min(raw.length, 4)));
    try {
      if (route.equals("GET /vaults")) return listVaults(form(x.getRequestURI().getRawQuery()));
      if (route.equals("PUT /vaults/*")) {
        vaults.computeIfAbsent(p[3], n -> new Vault(n, host));
        return reply(201, "Location", loc);
      }
      Vault v = found(vaults.get(p.length > 3 ? p[3] : ""), "Vault");
      return switch (route) {
        case "DELETE /vaults/*" -> {
          if (!v.archives.isEmpty()) throw new Fail(400, INVALID, "Vault not empty");
          vaults.remove(v.name);
          yield reply(204);
        }
        case "POST /vaults/*/archives" ->
            addArchive(v, loc, h.getFirst("x-amz-archive-description"), body, h.getFirst(TREE_HASH));
        case "DELETE /vaults/*/archives/*" -> {
          found(v.archives.remove(p[5]), "Archive");
          yield reply(204);
        }
        case "POST /vaults/*/jobs" -> initiateJob(v, loc, new String(body, UTF_8));
        case "GET /vaults/*/jobs/*" ->
            new Reply(200, found(v.jobs.get(p[5]), "Job").json().getBytes(UTF_8), "Content-Type", JSON);
        case "GET /vaults/*/jobs/*/output" -> jobOutput(found(v.jobs.get(p[5]), "Job"), h.getFirst("Range"));
        case "POST /vaults/*/multipart-uploads" -> {
          long size = Long.parseLong(h.getFirst("x-amz-part-size"));
          if (size < MIB || size > 4L << 30 || Long.bitCount(size) != 1) throw new Fail(400, INVALID, "Invalid part size");
          String id = uuid();
          v.uploads.put(id, new Upload(size, h.getFirst("x-amz-archive-description"), new TreeMap<>()));
          yield reply(201, "x-amz-multipart-upload-id", id, "Location", loc + "/multipart-uploads/" + id);
        }
        case "PUT /vaults/*/multipart-uploads/*" -> {
          Upload u = found(v.uploads.get(p[5]), "Upload");
          Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/\\*").matcher(String.valueOf(h.getFirst("Content-Range")));
          if (!m.matches()) throw new Fail(400, INVALID, "Invalid Content-Range");
          long from = Long.parseLong(m.group(1)), length = Long.parseLong(m.group(2)) - from + 1;
          if (from % u.partSize() != 0 || length != body.length || length > u.partSize())
            throw new Fail(400, INVALID, "Invalid part range");
          String hash = checkHash(body, h.getFirst(TREE_HASH));
          u.parts().put(from, body);
          yield reply(204, TREE_HASH, hash);
        }
        case "POST /vaults/*/multipart-uploads/*" -> {
          Upload u = found(v.uploads.get(p[5]), "Upload");
          ByteArrayOutputStream archive = new ByteArrayOutputStream();
          u.parts().forEach((at, part) -> {
            if (at != archive.size()) throw new Fail(400, INVALID, "Parts are not contiguous");
            archive.writeBytes(part);
          });
          if (archive.size() != Long.parseLong(h.getFirst("x-amz-archive-size")))
            throw new Fail(400, INVALID, "Archive size mismatch");
          Reply r = addArchive(v, loc, u.description(), archive.toByteArray(), h.getFirst(TREE_HASH));
          v.uploads.remove(p[5]);
          yield r;
        }
        case "DELETE /vaults/*/multipart-uploads/*" -> {
          found(v.uploads.remove(p[5]), "Upload");
          yield reply(204);
        }
        default -> throw new Fail(404, NOT_FOUND, "Unknown resource");
      };
    } catch (RuntimeException e) { // malformed numbers and the like are the client's fault too
      Fail f = e instanceof Fail fail ? fail : new Fail(400, INVALID, e.toString());
      return new Reply(f.status, obj("code", f.code, "message", f.getMessage(), "type", "Client").bytes(),
          "Content-Type", JSON, "x-amzn-ErrorType", f.code);
    }
  }

  static Reply listVaults(Map<String, String> query) {
    int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
    String marker = query.getOrDefault("marker", "");
    List<Vault> page = vaults.values().stream().filter(v -> v.name.compareTo(marker) >= 0).limit(limit + 1L).toList();
    Json list = obj("Marker", page.size() > limit ? page.get(limit).name : null,
        "VaultList", arr(page.stream().limit(limit).map(v -> obj("VaultName", v.name, "VaultARN", v.arn,
            "CreationDate", v.created, "LastInventoryDate", v.inventoryDate, "NumberOfArchives", v.archives.size(),
            "SizeInBytes", v.archives.values().stream().mapToLong(a -> a.data().length).sum()))));
    return new Reply(200, list.bytes(), "Content-Type", JSON);
  }

  static Reply addArchive(Vault v, String loc, String description, byte[] data, String treeHash) {
    Archive a = new Archive(uuid(), Objects.toString(description, ""), now(), data, checkHash(data, treeHash));
    v.archives.put(a.id(), a);
    return reply(201, "x-amz-archive-id", a.id(), TREE_HASH, a.hash(), "Location", loc + "/archives/" + a.id());
  }

  // Jobs complete at once: the output is a snapshot taken now, and the notice goes out now.
  static Reply initiateJob(Vault v, String loc, String params) {
    String id = uuid(), now = now(), type = str(params, "Type"), topic = str(params, "SNSTopic");
    boolean csv = "CSV".equals(str(params, "Format"));
    Archive a = null;
    byte[] output;
    // RetrievalByteRange and Tier in the job parameters are ignored, so the whole archive is
    // always returned, while Glacier honours a requested byte range.
    if ("archive-retrieval".equals(type)) {
      a = found(v.archives.get(str(params, "ArchiveId")), "Archive");
      output = a.data();
    } else if ("inventory-retrieval".equals(type)) {
      // The inventory lists the vault's archives as they are now. Glacier's inventory reflects the
      // vault as of its last update, made about once a day, so new archives appear there only
      // later.
      v.inventoryDate = now;
      output = inventory(v, csv, now);
    } else throw new Fail(400, INVALID, "Unknown job type");
    Integer size = output.length;
    String hash = a == null ? null : a.hash(), json = obj("JobId", id,
        "Action", a != null ? "ArchiveRetrieval" : "InventoryRetrieval", "ArchiveId", a == null ? null : a.id(),
        "ArchiveSizeInBytes", a == null ? null : size, "ArchiveSHA256TreeHash", hash, "Completed", true,
        "CompletionDate", now, "CreationDate", now, "InventorySizeInBytes", a == null ? size : null,
        "JobDescription", null, "SHA256TreeHash", hash, "SNSTopic", topic, "StatusCode", "Succeeded",
        "StatusMessage", "Succeeded", "VaultARN", v.arn).text();
    v.jobs.put(id, new Job(json, output, a != null ? "application/octet-stream" : csv ? "text/csv" : JSON));
    if (topics.containsKey(topic)) publish(topic, null, json);
    return reply(202, "x-amz-job-id", id, "Location", loc + "/jobs/" + id);
  }

  static byte[] inventory(Vault v, boolean csv, String date) {
    Collection<Archive> all = v.archives.values();
    String text = csv
        ? all.stream().map(a -> String.join(",", a.id(), '"' + a.description().replace("\"", "\"\"") + '"',
            a.created(), "" + a.data().length, a.hash()) + "\n")
            .collect(Collectors.joining("", "ArchiveId,ArchiveDescription,CreationDate,Size,SHA256TreeHash\n", ""))
        : obj("VaultARN", v.arn, "InventoryDate", date, "ArchiveList", arr(all.stream().map(a -> obj("ArchiveId", a.id(),
            "ArchiveDescription", a.description(), "CreationDate", a.created(), "Size", a.data().length,
            "SHA256TreeHash", a.hash())))).text();
    return text.getBytes(UTF_8);
  }

  static Reply jobOutput(Job j, String range) {
    byte[] out = j.output();
    int from = 0, to = out.length - 1;
    if (range != null) {
      Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
      if (!m.matches()) throw new Fail(400, INVALID, "Invalid range");
      from = Integer.parseInt(m.group(1));
      if (!m.group(2).isEmpty()) to = (int) Math.min(Long.parseLong(m.group(2)), to);
    }
    byte[] part = Arrays.copyOfRange(out, from, to + 1);
    String[] headers = {"Content-Type", j.contentType(), TREE_HASH, treeHash(part),
        "Content-Range", "bytes " + from + "-" + to + "/" + out.length};
    return new Reply(range == null ? 200 : 206, part, Arrays.copyOf(headers, range == null ? 4 : 6));
  }

  static <T> T found(T item, String what) {
    if (item == null) throw new Fail(404, NOT_FOUND, what + " not found");
    return item;
  }

  static String checkHash(byte[] data, String expected) {
    String hash = treeHash(data);
    if (!hash.equalsIgnoreCase(String.valueOf(expected))) throw new Fail(400, INVALID, "Checksum mismatch");
    return hash;
  }

  // SHA-256 of each 1 MiB chunk, then of adjacent pairs level by level; an odd one out moves up as is.
  static String treeHash(byte[] data) {
    List<byte[]> level = new ArrayList<>();
    for (int at = 0; at == 0 || at < data.length; at += MIB)
      level.add(digest("SHA-256", Arrays.copyOfRange(data, at, Math.min(at + MIB, data.length))));
    while (level.size() > 1) {
      List<byte[]> up = new ArrayList<>();
      for (int i = 0; i < level.size(); i += 2)
        up.add(i + 1 == level.size() ? level.get(i) : digest("SHA-256", level.get(i), level.get(i + 1)));
      level = up;
    }
    return HexFormat.of().formatHex(level.get(0));
  }

  // SQS: AWS JSON 1.0, the action named by X-Amz-Target.
  static Reply sqs(String target, String host, String body) {
    String action = String.valueOf(target).replaceFirst("^AmazonSQS\\.", ""), url = str(body, "QueueUrl");
    try {
      Json result = switch (action) {
        case "CreateQueue" -> {
          String name = str(body, "QueueName");
          queues.computeIfAbsent(name, n -> new Queue(new ArrayList<>(), new HashMap<>()));
          yield obj("QueueUrl", "http://" + host + "/" + ACCOUNT + "/" + name);
        }
        case "GetQueueAttributes" -> {
          String policy = queue(url).attributes().get("Policy");
          String arn = "arn:aws:sqs:" + region(host) + ":" + ACCOUNT + ":" + url.substring(url.lastIndexOf('/') + 1);
          boolean all = Pattern.compile("\"AttributeNames\"\\s*:\\s*\\[[^]]*\"(All|Policy)\"").matcher(body).find();
          // QueueArn is returned even when not asked for, and no other attribute but Policy is
          // ever reported; SQS returns exactly the attributes named in the request.
          yield obj("Attributes", policy != null && all ? obj("QueueArn", arn, "Policy", policy) : obj("QueueArn", arn));
        }
        case "SetQueueAttributes" -> {
          Queue q = queue(url);
          String policy = str(body, "Policy");
          if (policy != null) q.attributes().put("Policy", policy);
          yield obj();
        }
        case "ReceiveMessage" -> {
          // A count above 10 is cut to 10 here, while SQS rejects it. WaitTimeSeconds is ignored,
          // and received messages stay visible to every later receive until deleted, unlike SQS,
          // which hides them for the visibility timeout.
          int max = Math.min(10, Integer.parseInt(Objects.toString(str(body, "MaxNumberOfMessages"), "1")));
          yield obj("Messages", arr(queue(url).messages().stream().limit(max).map(m -> obj("MessageId", m.id(),
              "ReceiptHandle", m.receipt(), "Body", m.body(),
              "MD5OfBody", HexFormat.of().formatHex(digest("MD5", m.body().getBytes(UTF_8)))))));
        }
        case "DeleteMessage" -> {
          String receipt = str(body, "ReceiptHandle");
          queue(url).messages().removeIf(m -> m.receipt().equals(receipt));
          yield obj();
        }
        default -> throw new Fail(400, "InvalidAction", "Unsupported action");
      };
      return new Reply(200, result.bytes(), "Content-Type", JSON10);
    } catch (Fail f) {
      String queryCode = f.code.equals("QueueDoesNotExist") ? "AWS.SimpleQueueService.NonExistentQueue" : f.code;
      return new Reply(f.status, obj("__type", "com.amazonaws.sqs#" + f.code, "message", f.getMessage()).bytes(),
          "Content-Type", JSON10, "x-amzn-query-error", queryCode + ";Sender");
    }
  }

  static Queue queue(String url) {
    Queue q = queues.get(url == null ? "" : url.substring(url.lastIndexOf('/') + 1));
    if (q == null) throw new Fail(400, "QueueDoesNotExist", "The specified queue does not exist.");
    return q;
  }

  // SNS: query protocol (form-encoded Action=...), XML replies.
  static Reply sns(String host, Map<String, String> form) {
    String action = form.get("Action"), topicArn = form.get("TopicArn"), requestId = uuid();
    try {
      String result = switch (String.valueOf(action)) {
        case "CreateTopic" -> {
          String arn = "arn:aws:sns:" + region(host) + ":" + ACCOUNT + ":" + form.get("Name");
          topics.computeIfAbsent(arn, t -> new LinkedHashMap<>());
          yield xml("TopicArn", arn);
        }
        case "Subscribe" ->
            xml("SubscriptionArn", topic(topicArn).computeIfAbsent(form.get("Endpoint"), e -> topicArn + ":" + uuid()));
        case "Publish" -> {
          topic(topicArn);
          yield xml("MessageId", publish(topicArn, form.get("Subject"), form.get("Message")));
        }
        default -> throw new Fail(400, "InvalidAction", "Unsupported action");
      };
      return xmlReply(200, action + "Response",
          xml(action + "Result", result) + xml("ResponseMetadata", xml("RequestId", requestId)));
    } catch (Fail f) {
      return xmlReply(f.status, "ErrorResponse", xml("Error", xml("Type", "Sender") + xml("Code", f.code)
          + xml("Message", f.getMessage())) + xml("RequestId", requestId));
    }
  }

  static Map<String, String> topic(String arn) {
    Map<String, String> subscriptions = topics.get(arn);
    if (subscriptions == null) throw new Fail(404, "NotFound", "Topic does not exist");
    return subscriptions;
  }

  // Puts the SNS envelope of the message on every queue subscribed to the topic; returns the message id.
  static String publish(String topicArn, String subject, String message) {
    // Notifications carry an empty signature and empty certificate and unsubscribe URLs, while SNS
    // signs every notification.
    String id = uuid(), envelope = obj("Type", "Notification", "MessageId", id, "TopicArn", topicArn, "Subject", subject,
        "Message", message, "Timestamp", now(), "SignatureVersion", "1", "Signature", "", "SigningCertURL", "",
        "UnsubscribeURL", "").text();
    for (String queueArn : topics.get(topicArn).keySet()) {
      Queue q = queues.get(queueArn.substring(queueArn.lastIndexOf(':') + 1));
      if (q != null) q.messages().add(new Message(uuid(), uuid(), envelope));
    }
    return id;
  }

  static Reply xmlReply(int status, String root, String content) {
    String text = "<" + root + " xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">" + content + "</" + root + ">";
    return new Reply(status, text.getBytes(UTF_8), "Content-Type", "text/xml");
  }

  static String xml(String tag, String content) { return "<" + tag + ">" + content + "</" + tag + ">"; }

  // Helpers

  static Reply reply(int status, String... headers) { return new Reply(status, new byte[0], headers); }

  static Json obj(Object... keysAndValues) {
    StringJoiner j = new StringJoiner(",", "{", "}");
    for (int i = 0; i < keysAndValues.length; i += 2) j.add(quote(keysAndValues[i]) + ":" + value(keysAndValues[i + 1]));
    return new Json(j.toString());
  }

  static Json arr(Stream<?> items) {
    return new Json(items.map(AwsStandIn::value).collect(Collectors.joining(",", "[", "]")));
  }

  static String value(Object o) {
    return o == null || o instanceof Json || o instanceof Number || o instanceof Boolean ? String.valueOf(o) : quote(o);
  }

  static String quote(Object o) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : o.toString().toCharArray())
      b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    return b.append('"').toString();
  }

  // Reads a flat string or number field of a JSON text; null when absent or null.
  static String str(String json, String key) {
    Matcher m = Pattern.compile("(?<!\\\\)\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))").matcher(json);
    if (!m.find() || "null".equals(m.group(2))) return null;
    if (m.group(2) != null) return m.group(2);
    StringBuilder b = new StringBuilder();
    String s = m.group(1);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\') b.append(c);
      else if ((c = s.charAt(++i)) == 'u') {
        b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
        i += 4;
      } else b.append("btnfr".indexOf(c) < 0 ? c : "\b\t\n\f\r".charAt("btnfr".indexOf(c)));
    }
    return b.toString();
  }

  static Map<String, String> form(String s) {
    Map<String, String> m = new HashMap<>();
    for (String pair : s == null ? new String[0] : s.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
    }
    return m;
  }

  static byte[] digest(String algorithm, byte[]... parts) {
    try {
      MessageDigest d = MessageDigest.getInstance(algorithm);
      for (byte[] part : parts) d.update(part);
      return d.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  static String region(String host) { return host.split("\\.")[1]; }

  static String uuid() { return UUID.randomUUID().toString(); }

  static String now() { return ISO.format(Instant.now()); }
}
