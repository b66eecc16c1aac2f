package com.brinetec.android.plugin.pub;

import com.brinetec.android.plugin.util.AppUtils;
import com.brinetec.android.plugin.ContextHolder;

/**
 * Each code equals its constant's name. messageKey is a string resource name resolved at runtime
 * through ContextHolder's context, so it must match an existing resource.
 */
public enum ErrorCode
{
  PES0001("PES0001", "brinetec_error_init1"), 
  PES0002("PES0002", "brinetec_error_init2"), 
  PES0003("PES0003", "brinetec_error_init3"), 
  PES0004("PES0004", "brinetec_error_init4"), 
  PES0005("PES0005", "brinetec_error_init5"), 
  PES0006("PES0006", "brinetec_error_init6"), 
  PES0007("PES0007", "brinetec_error_init7"), 
  PES0008("PES0008", "brinetec_error_init8"), 
  PES0009("PES0009", "brinetec_error_init9"), 

  PES0010("PES0010", "brinetec_error_orderquery1"), 
  PES0011("PES0011", "brinetec_error_orderquery2"), 

  PES0012("PES0012", "brinetec_error_upfile1"), 
  PES0013("PES0013", "brinetec_error_upfile2"), 
  PES0014("PES0014", "brinetec_error_upfile3"), 
  PES0015("PES0015", "brinetec_error_upfile4"), 
  PES0016("PES0016", "brinetec_error_upfile5"), 

  PES0017("PES0017", "brinetec_error_params1"), 
  PES0018("PES0018", "brinetec_error_params2"), 
  PES0019("PES0019", "brinetec_error_params3"), 
  PES0020("PES0020", "brinetec_error_params4"), 
  PES0021("PES0021", "brinetec_error_params5"), 
  PES0022("PES0022", "brinetec_error_params6"), 

  PES0023("PES0023", "brinetec_error_secure1"), 
  PES0024("PES0024", "brinetec_error_secure2"), 
  PES0025("PES0025", "brinetec_error_secure3"), 
  PES0026("PES0026", "brinetec_error_secure4"), 

  /**
   * The "jsbrige" spelling must match the resource name as written.
   */
  PES0027("PES0027", "brinetec_error_jsbrige"), 
 		  
  PES0028("PES0028", "brinetec_error_view")
  ;

  
  public String code;
  public String messageKey;

  private ErrorCode(String code, String messageKey)
  {
    this.code = code;
    this.messageKey = messageKey;
  }

  
  public String getCode() {
	return code;
  }


  public String getMessageKey() {
	return messageKey;
  }
  
  public String getMessage() {
    return AppUtils.getString(ContextHolder.getContext(), this.messageKey);
  }

  /**
   * Builds "<errcode tip><code>\n<errmsg tip><message>", e.g. tip + "PES0003" + "\n" + tip +
   * message.
   */
  public String getDetailMessage()
  {
    return AppUtils.getString(ContextHolder.getContext(), "brinetec_tip_errcode") + this.code + "\n" + AppUtils.getString(ContextHolder.getContext(), "brinetec_tip_errmsg") + AppUtils.getString(ContextHolder.getContext(), this.messageKey);
  }

  /**
   * Total number of constants (28); the result is the same whichever constant it is called on.
   */
  public int count()
  {
    return values().length;
  }
}
