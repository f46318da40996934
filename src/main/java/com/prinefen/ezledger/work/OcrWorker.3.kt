package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.domain.ai.WatermarkOverlayOcrEngine
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import com.prinefen.ezledger.util.WatermarkEvidenceParser
import kotlinx.coroutines.withTimeoutOrNull

class OcrWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private suspend fun inspectWatermarkGate(
        repository: EzLedgerRepository,
        mediaId: Long,
        mediaKind: MediaKind,
        mediaUri: String,
        visualPrior: Boolean,
        parsedText: String,
        knownScreenshot: Boolean,
        trustedBurstContext: Boolean,
        watermarkEngine: WatermarkOverlayOcrEngine
    ): WatermarkGate {
        if (mediaKind != MediaKind.IMAGE) return WatermarkGate(false, null)
        if (knownScreenshot) {
            // 截图只能清掉未经用户确认的水印证据；
            // USER 水印证据优先级更高，绝不能被后续截图重复跑 OCR 的时序覆盖。
            val existingWatermark = repository.database.watermarkEvidenceDao().get(mediaId)
            // A missing row also counts as not USER, so the discard runs even when nothing is
            // stored.
            if (existingWatermark?.source != "USER") {
                repository.discardUnverifiedWatermarkEvidence(mediaId)
                return WatermarkGate(false, null)
            }
        }

        // 已存在的水印证据（含用户确认）优先于所有模型结果，不能让用户的
        // 水印放行决定在下一次 OCR 时失效。
        val hasUserDecision = repository.database.watermarkEvidenceDao().get(mediaId) != null
        // Any stored row opens the gate, not only USER rows.
        if (hasUserDecision) return WatermarkGate(true, null)
        val effectiveRules = EzLedgerRuleConfig.current()
        val shouldInspect = effectiveRules.recognition.watermark.enabled &&
            (
                visualPrior ||
                    trustedBurstContext ||
                    WatermarkEvidenceParser.hasOverlayAnchorCandidate(parsedText)
                )
        if (!shouldInspect) return WatermarkGate(false, null)
        PipelineWorkerHeartbeat.beat(applicationContext, this::class.java.simpleName, mediaId, "WATERMARK_VERIFY")
        // 水印相机会把文本直接叠在照片坐标系中，先用空间 OCR 校验；
        // 超时只记一条指标，然后继续走文本降级判断。
        val spatialOverlay = withTimeoutOrNull(28_000L) {
            watermarkEngine.inspect(mediaUri, visualPrior)
        }
        if (spatialOverlay == null) {
            RuntimeMetrics.record(
                applicationContext,
                "watermark_spatial_ocr",
                "TIMEOUT",
                count = 1,
                message = "media=$mediaId;timeoutMs=28000"
            )
        }
        // A spatial confirmation skips the text fallback entirely.
        if (spatialOverlay?.confirmed == true) return WatermarkGate(true, spatialOverlay)
        // 文本降级只接受“明确水印相机 + 锚点”，或“视觉先验 + 完整日期、时间与星期/地点行”的组合证据；
        // 截图一律不走降级。
        val overlayTextPattern = """(?i)(水印相机|今日水印|马克水印|元道经纬|timestamp\s*camera|watermark\s*camera)""".toRegex()
        val hasOverlayText = overlayTextPattern.containsMatchIn(parsedText)
        // Years must start with 20; "2024.5.3" and "2024-05-03" both match.
        val hasIsoDatePattern = """\b20\d{2}[-./]\d{1,2}[-./]\d{1,2}\b""".toRegex()
        val hasIsoDate = hasIsoDatePattern.containsMatchIn(parsedText)
        val hasClockPattern =
            """(?m)(?:^|\s)(?:[01]?\d|2[0-3]):[0-5]\d(?:\s|$)""".toRegex()
        val hasClock = hasClockPattern.containsMatchIn(parsedText)
        val hasContextPattern =
            """(?i)(today|yesterday|星期[一二三四五六日天]|周[一二三四五六日天]|monday|tuesday|wednesday|thursday|friday|saturday|sunday|定位|地点|location)""".toRegex()
        val hasContext = hasContextPattern.containsMatchIn(parsedText)
        val structuredOverlay =
            visualPrior && hasIsoDate && hasClock && hasContext
        val brandedOverlay = hasOverlayText &&
            WatermarkEvidenceParser.hasOverlayAnchorCandidate(parsedText)
        // A screenshot reaches this point only when a USER row exists, which already returned at
        // the earlier check; the screenshot test still guarantees screenshots never open the gate
        // through text alone.
        if (knownScreenshot || !brandedOverlay && !structuredOverlay) {
            return WatermarkGate(false, spatialOverlay)
        }
        val autoConfirmed = repository.applyWatermarkBusinessEvidence(
            mediaId = mediaId,
            text = parsedText,
            isMainTexture = true,
            qualityPercent = 96,
            method = "BRANDED_OVERLAY_FALLBACK"
        )
        // The write may report no auto-confirm while an evidence row still exists for this media;
        // the gate opens whenever a row is present after the call.
        if (!autoConfirmed && repository.database.watermarkEvidenceDao().get(mediaId) == null) {
            return WatermarkGate(false, spatialOverlay)
        }
        RuntimeMetrics.record(
            applicationContext,
            "watermark_spatial_ocr",
            "BRANDED_OVERLAY_CONFIRMED",
            count = 1,
            message = "media=$mediaId;spatialReason=${spatialOverlay?.reason.orEmpty()}"
        )
        return WatermarkGate(true, spatialOverlay)
    }

}
