/*
 * One named signature made of one or more byte pieces, with a status that decides whether the
 * loader keeps it.
 */
package net.jalnero.junos.pulse.android.signature;

import java.util.ArrayList;
import java.util.List;

public final class SignatureEntry
{
  private String name = "";
  private int sizeHint;
  private int status = 0;
  private int pieceCount = 0;
  /**
   * Pieces keep their parse order. pieceCount is set separately and matches this list's size only
   * when every piece was added.
   */
  private final List<byte[]> pieces = new ArrayList(1);

  private SignatureEntry()
  {
  }

  public SignatureEntry(byte marker)
  {
    this();
  }

  private int getSizeHint()
  {
    return this.sizeHint;
  }

  public final void disable()
  {
    // -1 matches SignatureBase.STATUS_DISABLED; the loader keeps only entries whose status is
    // still 0.
    this.status = -1;
  }

  public final void setPieceCount(int count)
  {
    this.pieceCount = count;
  }

  public final void setName(String str) {
    this.name = str;
  }

  public final void addPiece(byte[] bytes) {
    this.pieces.add(bytes);
  }

  public final String getName() {
    return this.name;
  }

  public final int getStatus() {
    return this.status;
  }

  public final int getPieceCount() {
    return this.pieceCount;
  }

  /**
   * Both first-piece accessors throw if no piece has been added yet.
   */
  public final byte[] getFirstPiece() {
    return (byte[])this.pieces.get(0);
  }

  public final List<byte[]> getPieces() {
    return this.pieces;
  }

  public final int getFirstPieceLength() {
    return ((byte[])this.pieces.get(0)).length;
  }
}
