package datalog.ast;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.ErrorMessages;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date-time literal, written between '#' delimiters. The lexeme holds the text without them, for
 * example "11/23/2009", "11/23/2009 22:10" or "11/23/2009 22:10 EST".
 */
public class DateTimeConstant extends Constant implements Cloneable {
  @Override
  public void flushCache() {
    super.flushCache();
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public DateTimeConstant clone() throws CloneNotSupportedException {
    DateTimeConstant node = (DateTimeConstant) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public DateTimeConstant copy() {
    try {
      DateTimeConstant node = clone();
      // The copy is detached and gets its own children array; the children stay shared until
      // fullCopy replaces them.
      node.parent = null;
      if (children != null)
        node.children = (ASTNode[]) children.clone();
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public DateTimeConstant fullCopy() {
    DateTimeConstant tree = copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode) children[i];
        if (child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  boolean canEquiv(Object that) {
    return that instanceof DateTimeConstant;
  }
  public boolean equiv(Object that) {
    if (that instanceof DateTimeConstant) {
      return super.equiv(that);
    }
    return false;
  }
  /**
   * Text that does not parse in any accepted form is reported here; protoConstant needs a value.
   */
  public void typeCheck() {
    super.typeCheck();
    if (getDateValue() == null) {
      problem(ErrorMessages.DATETIME_FORMAT, getString());
    }
  }
  /**
   * The exact form written back from a stored value: seconds and timezone included, in GMT, so
   * that parsing it yields the same instant.
   */
  public static DateFormat getPreciseDateFormat() {
    DateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    format.setLenient(false);
    return format;
  }
  /**
   * Accepted forms, tried in order. Forms without a timezone are read in the local timezone.
   */
  private static final String[] _formats = {
    "MM/dd/yyyy HH:mm:ss z",
    "MM/dd/yyyy HH:mm z",
    "MM/dd/yyyy HH:mm:ss",
    "MM/dd/yyyy HH:mm",
    "MM/dd/yyyy"
  };
  /**
   * The instant the text denotes, or null when no accepted form matches the whole text.
   */
  public Date getDateValue() {
    String text = getString().trim();
    for (String f : _formats) {
      SimpleDateFormat format = new SimpleDateFormat(f);
      format.setLenient(false);
      ParsePosition pos = new ParsePosition(0);
      Date date = format.parse(text, pos);
      if (date != null && pos.getIndex() == text.length()) {
        return date;
      }
    }
    return null;
  }
  /**
   * The value is stored as whole seconds since the epoch.
   */
  public CommonProto.Constant protoConstant() {
    return CommonProto.Constant.newBuilder()
             .setKind(CommonProto.Constant.Kind.DATETIME)
             .setDateTimeConstant(CommonProto.DateTimeConstant.newBuilder()
                                    .setValue(getDateValue().getTime() / 1000L)
                                    .build())
             .build();
  }
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    sb.append('#');
    sb.append(getString());
    sb.append('#');
    return sb;
  }
  public DateTimeConstant() {
    super();
  }
  public void init$Children() {
  }
  public DateTimeConstant(String p0) {
    setString(p0);
  }
  protected int numChildren() {
    return 0;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
