/*
 * Shows saved products in a RecyclerView, each row with a title, a date, a platform badge, a
 * completeness badge, a thumbnail, a photo count and a selection checkbox. The adapter keeps a
 * private copy of the items and a public set of selected ids. submitList replaces the items and
 * drops ids that are no longer present, while the checkbox listeners add and remove ids. Each
 * selection change made through submitList, clearSelection or a checkbox reports the new count
 * through onSelectionChanged, and row taps go to onProductClick.
 */
package com.elnenex.app.ui

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnenex.app.data.ProductItem
import com.elnenex.app.databinding.ItemProductBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProductAdapter(
    private val onProductClick: (ProductItem) -> Unit,
    private val onSelectionChanged: (Int) -> Unit
) : RecyclerView.Adapter<ProductAdapter.ProductViewHolder>() {

    private val items = mutableListOf<ProductItem>()
    /**
     * Selection is keyed by id, not position, so it survives rebinding and reordering; because the
     * set is public and mutable, changes made to it from outside are not reported to
     * onSelectionChanged.
     */
    val selectedIds = mutableSetOf<Long>()

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newItems: List<ProductItem>) {
        items.clear()
        items.addAll(newItems)
        // Clean up any selections that are no longer in the list
        val currentIds = newItems.map { it.id }.toSet()
        // Keeps only ids still present, e.g. selected {1,4} with new ids {1,2,3} leaves {1}, so
        // the count reported below matches rows that exist.
        selectedIds.retainAll(currentIds)
        // The whole list is refreshed because the new items are not diffed against the old ones.
        notifyDataSetChanged()
        onSelectionChanged(selectedIds.size)
    }

    fun getSelectedProducts(): List<ProductItem> {
        // The result follows list order, not the order in which items were selected.
        return items.filter { selectedIds.contains(it.id) }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearSelection() {
        selectedIds.clear()
        // Rebinds every row so that visible checkboxes show as unchecked.
        notifyDataSetChanged()
        onSelectionChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        val binding = ItemProductBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ProductViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ProductViewHolder(private val binding: ItemProductBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ProductItem) {
            // A blank or whitespace-only title falls back to the URL.
            binding.tvProductTitle.text = if (item.title.isNotBlank()) item.title else item.originalUrl
            
            // Format date
            val dateFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault())
            // Date reads createdAt as epoch milliseconds, and the pattern is formatted in the
            // device's default locale and time zone.
            binding.tvProductDate.text = dateFormat.format(Date(item.createdAt))

            // Platform Badge styling
            binding.tvPlatformBadge.text = item.platform.uppercase()
            // Platform matching ignores case while the badge text is shown upper-cased; any
            // unlisted platform gets the neutral colours in the else branch.
            when (item.platform.lowercase()) {
                "shopee" -> {
                    binding.tvPlatformBadge.setBackgroundColor(Color.parseColor("#EE4D2D"))
                    binding.tvPlatformBadge.setTextColor(Color.WHITE)
                }
                "tokopedia" -> {
                    binding.tvPlatformBadge.setBackgroundColor(Color.parseColor("#03AC0E"))
                    binding.tvPlatformBadge.setTextColor(Color.WHITE)
                }
                "tiktok" -> {
                    binding.tvPlatformBadge.setBackgroundColor(Color.parseColor("#FE2C55"))
                    binding.tvPlatformBadge.setTextColor(Color.WHITE)
                }
                else -> {
                    binding.tvPlatformBadge.setBackgroundColor(Color.parseColor("#E2E8F0"))
                    binding.tvPlatformBadge.setTextColor(Color.parseColor("#475569"))
                }
            }

            // Completeness Status
            if (item.completenessStatus == ProductItem.STATUS_COMPLETE) {
                binding.tvStatusBadge.text = "Lengkap"
                binding.tvStatusBadge.setBackgroundColor(Color.parseColor("#D1FAE5"))
                binding.tvStatusBadge.setTextColor(Color.parseColor("#059669"))
            } else {
                binding.tvStatusBadge.text = "Perlu Lengkapi"
                binding.tvStatusBadge.setBackgroundColor(Color.parseColor("#FEF3C7"))
                binding.tvStatusBadge.setTextColor(Color.parseColor("#D97706"))
            }

            // Load active display image
            val imgPath = item.getDisplayImage()
            // A missing file skips decoding, and a null decode result or a thrown exception also
            // falls back to the gallery icon, so every path sets an image and a recycled row never
            // keeps an earlier thumbnail.
            if (!imgPath.isNullOrBlank() && File(imgPath).exists()) {
                try {
                    val bm = BitmapFactory.decodeFile(imgPath)
                    if (bm != null) binding.ivProductThumb.setImageBitmap(bm)
                    else binding.ivProductThumb.setImageResource(android.R.drawable.ic_menu_gallery)
                } catch (e: Exception) {
                    // Fall back to default icon
                    binding.ivProductThumb.setImageResource(android.R.drawable.ic_menu_gallery)
                }
            } else {
                binding.ivProductThumb.setImageResource(android.R.drawable.ic_menu_gallery)
            }

            // Photos count badge
            if (item.imagePaths.size > 1) {
                // Shown only for more than one path, e.g. three paths show the camera glyph and 3,
                // while a single photo hides the badge.
                binding.tvPhotoCountBadge.text = "📷 ${item.imagePaths.size}"
                binding.tvPhotoCountBadge.visibility = View.VISIBLE
            } else {
                binding.tvPhotoCountBadge.visibility = View.GONE
            }

            // Checkbox Selection; detach the recycled view's old listener first
            binding.cbSelect.setOnCheckedChangeListener(null)
            // Setting the state while no listener is attached stops a rebind from firing the
            // previous item's listener and changing selectedIds for the wrong id.
            binding.cbSelect.isChecked = selectedIds.contains(item.id)
            binding.cbSelect.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    selectedIds.add(item.id)
                } else {
                    selectedIds.remove(item.id)
                }
                // Passes the new total rather than the change.
                onSelectionChanged(selectedIds.size)
            }

            // Open product on click
            binding.root.setOnClickListener {
                // The item is captured at bind time, so a tap reports whatever this row last
                // displayed.
                onProductClick(item)
            }
        }
    }
}
