/*
 * Renders one entry of the lazy places list as a card built from the place at the given index. A
 * tap on the card does not edit or delete anything itself. It writes the tapped place into one of
 * two shared mutable states, and whatever reads those states reacts to it.
 */
package sk.torvaza.app.ui.places

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import sk.torvaza.app.data.entity.Place

/** Item content of the places list: the card of the place at an item index. */
internal class PlacesItemContent(
    private val items: List<Place>,
    private val editTarget: MutableState<Place?>,
    private val deleteTarget: MutableState<Place?>,
) {
    // Card for one place; tapping the card or the first button opens editing, the second asks for deletion.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, since List.get throws IndexOutOfBoundsException
        // otherwise.
        val place = items[index]
        Card(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = {
                            editTarget.value = place
                        },
                    ),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = place.name,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Formatting follows the default locale, so in a decimal-comma locale a latitude
                // of 48.148163 prints as "48,14816", and a radius of 150.4 rounds to "150 m".
                Text(
                    text =
                        String.format(
                            Locale.getDefault(),
                            "%.5f, %.5f · polomer %.0f m",
                            place.latitude,
                            place.longitude,
                            place.radiusM,
                        ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A null, empty or whitespace-only purpose becomes null, so a value such as "  "
                // shows no purpose line.
                val purpose = place.defaultPurpose?.takeIf { it.isNotBlank() }
                if (purpose != null) {
                    Text(
                        text = "Účel: $purpose",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Has the same effect as tapping the card.
                    TextButton(onClick = { editTarget.value = place }) {
                        Text("Upraviť")
                    }
                    // Sets only the delete target and leaves editTarget unchanged.
                    TextButton(onClick = { deleteTarget.value = place }) {
                        Text("Zmazať")
                    }
                }
            }
        }
    }
}
