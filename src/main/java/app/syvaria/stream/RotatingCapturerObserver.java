/*
 * Sits between a capturer and its observer and passes start and stop straight through. Each
 * captured frame is sent on as a new frame with the same buffer and timestamp, and with its
 * rotation replaced by the value from rotationMapper.
 */
package app.syvaria.stream;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

import common.RotationMapper;

public final class RotatingCapturerObserver implements CapturerObserver {
   public final CapturerObserver delegate;
   public final RotationMapper rotationMapper;

   public RotatingCapturerObserver(CapturerObserver delegate, RotationMapper rotationMapper) {
      super();
      this.delegate = delegate;
      this.rotationMapper = rotationMapper;
   }

   @Override
   public void onCapturerStarted(boolean success) {
      this.delegate.onCapturerStarted(success);
   }

   @Override
   public void onCapturerStopped() {
      this.delegate.onCapturerStopped();
   }

   @Override
   public void onFrameCaptured(VideoFrame frame) {
      // The rotated frame shares the buffer and releases it, so take an extra reference first.
      frame.getBuffer().retain();
      VideoFrame.Buffer buffer = frame.getBuffer();
      Integer rotation = frame.getRotation();
      // The rotation is boxed for the mapper and the result is read back as a Number, so the
      // mapper may return any numeric type.
      int mappedRotation = ((Number) this.rotationMapper.map(rotation)).intValue();
      long timestampNs = frame.getTimestampNs();
      VideoFrame rotated = new VideoFrame(buffer, mappedRotation, timestampNs);

      try {
         this.delegate.onFrameCaptured(rotated);
      } finally {
         // Releasing in finally drops the reference retained above even when the delegate throws;
         // the caller keeps its own reference on the incoming frame.
         rotated.release();
      }
   }
}
