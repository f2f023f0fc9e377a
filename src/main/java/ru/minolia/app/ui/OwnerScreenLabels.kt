/*
 * Holds the owner screen's fixed Russian captions as composable lambdas, plus one ready-made
 * button. Callers drop these into buttons, dialogs and fields. Lambdas with a RowScope receiver
 * fit the content slot of Material 3 buttons. Plain ones fit slots without that receiver, such as
 * dialog titles and texts or text field labels. Only clearIssuedButton does more than show text:
 * it calls OwnerStore when tapped.
 */
package ru.minolia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.minolia.app.core.OwnerStore

/**
 * The RowScope receiver lets this value be passed directly as a Button's content lambda, but
 * invoking it elsewhere needs a RowScope in scope.
 */
val pasteAdminKeyButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Вставить ключ администратора", fontWeight = FontWeight.SemiBold)
}

val orPasteKeyManually: @Composable () -> Unit = {
    Text("или вставьте ключ вручную")
}

val saveKeyButtonLabel: @Composable RowScope.() -> Unit = { Text("Сохранить ключ") }

val newDeviceButtonLabel: @Composable RowScope.() -> Unit = {
    Text("＋  Новое устройство", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

val removeAdminKeyTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Убрать ключ администратора с телефона", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

val removeTextButtonLabel: @Composable RowScope.() -> Unit = { Text("Убрать") }

val cancelDialogButtonLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

val removeKeyQuestion: @Composable () -> Unit = { Text("Убрать ключ?") }

val removeKeyNotice: @Composable () -> Unit = {
    Text(
        "Раздел «Управление» станет недоступен, пока вы не добавите ключ снова. " +
            "Сам ключ на сервере не отзывается — сделайте это в LIM Control, если телефон потерян."
    )
}

/**
 * Emits two Text nodes with no container of its own, so whether they stack or sit side by side
 * depends on the layout of the slot that invokes it.
 */
val protocolCheckNotice: @Composable () -> Unit = {
    Text("Проверка версий протоколов ещё не запускалась", fontWeight = FontWeight.SemiBold)
    Text(
        "Сервер проверяет её раз в сутки задачей Windows «LIM Protocol Update Check».",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

val reconnectButtonLabel: @Composable RowScope.() -> Unit = { Text("Переподключить") }

/**
 * Tinted with the theme's error color, as is revokeButtonLabel, so both follow the active color
 * scheme.
 */
val revokeAccessButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Отозвать доступ", color = MaterialTheme.colorScheme.error)
}

val revokeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Отозвать", color = MaterialTheme.colorScheme.error)
}

val cancelRevokeButtonLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

val createKeyButtonLabel: @Composable RowScope.() -> Unit = { Text("Создать ключ") }

/**
 * Same text as cancelDialogButtonLabel and cancelRevokeButtonLabel, but a separate value, so
 * editing one leaves the others unchanged.
 */
val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

val newDeviceLabel: @Composable () -> Unit = { Text("Новое устройство") }

val nameOptionalLabel: @Composable () -> Unit = { Text("Название (необязательно)") }

val doneButtonLabel: @Composable RowScope.() -> Unit = { Text("Готово") }

/**
 * Calls doneButtonLabel inside Button's content, which supplies the RowScope that label needs.
 * Each tap calls OwnerStore.clearIssued directly, with no confirmation step.
 */
val clearIssuedButton: @Composable () -> Unit = {
    Button(onClick = { OwnerStore.clearIssued() }, colors = limFilledButtonColors()) {
        doneButtonLabel()
    }
}

val shareButtonLabel: @Composable RowScope.() -> Unit = { Text("Поделиться") }
