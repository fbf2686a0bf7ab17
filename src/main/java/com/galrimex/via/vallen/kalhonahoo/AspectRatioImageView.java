package com.galrimex.via.vallen.kalhonahoo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
* ImageView que ajusta su ancho y/o alto a la relación de aspecto de la imagen.
* Opcionalmente limita el espacio disponible a una fracción del tamaño de una
* vista contenedora indicada por id.
*/
public class AspectRatioImageView extends ImageView {
	/**
	 * Si es true, el alto se calcula a partir del ancho disponible.
	 */
	private final boolean fitWidth;
	/**
	 * Si es true, el ancho se calcula a partir del alto disponible.
	 */
	private final boolean fitHeight;

	/**
	 * El id de la vista contenedora que limita el ancho o el alto de la
	 * imagen. Si ambos ratios son uno, no se utiliza.
	 */
	private final int ratioViewId;

	/**
	 * Factor por el que se multiplica el ancho de la vista contenedora; al
	 * resultado se le resta el padding izquierdo y derecho.
	 */
	private final double widthRatio;

	/**
	 * Factor por el que se multiplica el alto de la vista contenedora; al
	 * resultado se le resta el padding superior e inferior.
	 */
	private final double heightRatio;

	/**
	 * Se utiliza cuando la vista se infla desde XML.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	/**
	 * Lee los atributos de ajuste y de ratio.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		// fit is a bit mask: 1 fits the width, 2 fits the height, and 3 sets both.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;

		// Id de la vista contenedora, o View.NO_ID si no se indicó.
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);

		// Both ratios default to 1.0, which leaves the container limit off.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// The TypedArray must be recycled once read, and it is not used after this.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Toma en cuenta el relleno (padding) que la imagen necesita para cada
		// ancho y alto.
		double horizontalPadding = getPaddingLeft() + getPaddingRight();
		double verticalPadding = getPaddingTop() + getPaddingBottom();

		// El ancho y el alto disponible en la medida especificada de la vista
		// en cuestión, descontando el padding.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec)
				- horizontalPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec)
				- verticalPadding;

		// Si hay una vista contenedora indicada y algún ratio distinto de uno,
		// se busca entre los ancestros y se limita el espacio disponible a la
		// fracción de su tamaño.
		if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parentView = getParent() instanceof View ? (View) getParent() : null;

			// Walks up the ancestors and stops at the first one with the id. If none matches, the
			// available size stays as measured.
			while (parentView != null) {
				if (parentView.getId() == ratioViewId) {
					ViewGroup.LayoutParams layoutParameters = parentView
							.getLayoutParams();

					if (layoutParameters != null) {
						// A positive layout size is a fixed pixel value. MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the measured size.
						double calculatedWidthSize;

						// Usa el ancho fijo del contenedor, multiplicado por
						// el ratio y menos el padding.
						if (layoutParameters.width > 0) {
							calculatedWidthSize = layoutParameters.width * widthRatio
									- horizontalPadding;
						}
						// Si el ancho del layoutParameters no es positivo se
						// utiliza el ancho medido.
						else {
							// The ancestor may still be measuring, so its measured size can be
							// from the previous pass or 0. A result of 0 or less is ignored below.
							calculatedWidthSize = parentView
									.getMeasuredWidth() * widthRatio
									- horizontalPadding;
						}

						double calculatedHeightSize;

						// Usa el alto fijo del contenedor, multiplicado por
						// el ratio y menos el padding.
						if (layoutParameters.height > 0) {
							calculatedHeightSize = layoutParameters.height * heightRatio
									- verticalPadding;
						}
						// Si el alto del layoutParameters no es positivo se
						// utiliza el alto medido.
						else {
							calculatedHeightSize = parentView
									.getMeasuredHeight() * heightRatio
									- verticalPadding;
						}

						// The container limit only ever shrinks the available space, never grows
						// it.
						if (calculatedHeightSize > 0
								&& availableHeight > calculatedHeightSize) {
							availableHeight = calculatedHeightSize;
						}

						if (calculatedWidthSize > 0
								&& availableWidth > calculatedWidthSize) {
							availableWidth = calculatedWidthSize;
						}
					}

					break;
				}

				// The window root's parent is not a view, so the walk ends there.
				parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
			}
		}

		// Hay que tener en cuenta el padding al calcular el ancho y alto de la
		// imagen.
		double imageWidth = 0;
		double imageHeight = 0;

		Drawable d = getDrawable();

		if (d != null) {
			if (fitWidth && fitHeight) {
				// Tamaño intrínseco de la imagen.
				imageWidth = d.getIntrinsicWidth();
				imageHeight = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1 and fall back to default
				// measuring.
				if (imageWidth > 0 && imageHeight > 0) {
					// The smaller scale makes the image fit both ways. For example, 300×400
					// available and a 100×50 image give scale 3 and a 300×150 image.
					double scale = Math.min(Math.abs(availableWidth
							/ imageWidth), Math.abs(availableHeight
							/ imageHeight));

					imageWidth = scale * imageWidth;
					imageHeight = scale * imageHeight;

					// Adding .5 before the int cast rounds to the nearest pixel, so 150.6 becomes
					// 151. The padding is then added back.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (imageWidth + .5) + (int) horizontalPadding,
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (imageHeight + .5)
											+ (int) verticalPadding,
									MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (fitWidth) {
				// Ancho intrínseco de la imagen.
				imageWidth = d.getIntrinsicWidth();

				if (imageWidth > 0) {
					// The height follows the available width, so 300 wide and a 200×100 image give
					// 150. The width spec is passed through unchanged.
					imageHeight = availableWidth * d
							.getIntrinsicHeight() / imageWidth;

					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (imageHeight + .5)
									+ (int) verticalPadding,
									MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (fitHeight) {
				// Alto intrínseco de la imagen.
				imageHeight = d.getIntrinsicHeight();

				if (imageHeight > 0) {
					// The width follows the available height, and the height spec is passed
					// through unchanged.
					imageWidth = availableHeight * d
							.getIntrinsicWidth() / imageHeight;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (imageWidth + .5)
									+ (int) horizontalPadding,
									MeasureSpec.EXACTLY), heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
