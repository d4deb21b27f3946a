package unnamed;

import java.util.HashMap;

/**
 * An option of a queued transfer, kept as "key=value,key=value" text whose "ot" is the option
 * type: 9 KeyValueOptions, 11 ModifiedDate, 12 UploadPartIndex, 13 MultipartUpload.
 */
public abstract class OptionBase
{
  private short optionType = 0;
  FileItem source = null;

  protected final void setOptionType(short optionType)
  {
    this.optionType = optionType;
  }

  protected void load(HashMap hashMap)
  {
    this.optionType = ParamCodec.parseShort((String) hashMap.get("ot"), this.optionType);
  }

  public String serialize()
  {
    return "ot=" + this.optionType;
  }

  /**
   * The file the option belongs to: the local file of an upload.
   */
  public FileItem getSource()
  {
    return this.source;
  }

  /**
   * Turns serialize() text back into an option of the right type, or null for an unknown type.
   */
  public static OptionBase parse(String text, FileItem source)
  {
    HashMap map = new HashMap();
    for (String pair : text.split(",")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        map.put(pair.substring(0, equals), ParamCodec.decode(pair.substring(equals + 1)));
      }
    }
    OptionBase option;
    switch (ParamCodec.parseShort((String) map.get("ot"), (short) 0)) {
    case 9:
      option = new KeyValueOptions();
      break;
    case 11:
      option = new ModifiedDate();
      break;
    case 12:
      option = new UploadPartIndex();
      break;
    case 13:
      option = new MultipartUpload();
      break;
    default:
      return null;
    }
    option.source = source;
    option.load(map);
    return option;
  }
}
