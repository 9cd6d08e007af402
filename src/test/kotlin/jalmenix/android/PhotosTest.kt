/*
 * Checks that a failed photo upload can be retried without duplicating proofs, and that photos
 * fetched from the backend show as thumbnails that open full screen and close again.
 */
package jalmenix.android

import androidx.compose.ui.test.hasContentDescription
import jalmenix.contract.Operation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotosTest : AppHarness() {
    @Test fun uploadRetryReusesIdsAndRemotePhotosOpenFullScreen() {
        val (parent, kids) = family("Маша")
        val task = parent.command(Operation.TASK_CREATE, null, "title" to "Убрать комнату", "amount" to "40", "mode" to "one").id!!
        join(parent.code(kids[0]))
        tap("Убрать комнату")
        tap("Взять задание")
        tap("Отправить результат")
        tap("Прикрепить до 5 фото")
        pickPhotos(2)
        // Uploads are set to fail before submitting, so submission stops at the
        // service-unavailable message and offers a retry.
        failedUpload = 2
        tap("Отправить на проверку")
        see("Сервис временно недоступен.")
        tap("Повторить загрузку фото")
        see("На проверке")
        // Three upload calls in all, yet the task ends with 2 distinct proofs, so the retry reused
        // the ids of photos already sent.
        assertEquals(3, uploads)
        val proofs = parent.dashboard().tasks.single { it.id == task }.proofs
        assertEquals(2, proofs.toSet().size)
        logout()
        signInParent()
        tap("Убрать комнату")
        see("Фото 2")
        // Both thumbnails must be loaded before one is tapped.
        until("no photo shown") { compose.onAllNodes(hasContentDescription("Фото")).fetchSemanticsNodes().size == 2 }
        tapDescribed("Фото")
        see("Закрыть")
        tap("Закрыть")
        gone("Закрыть")
    }
}
