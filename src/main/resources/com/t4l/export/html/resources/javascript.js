// Page variables and layout of an exported page.
var pageWidth = 0, pageHeight = 0, pageScaling = 0;

function initialize(width, height, scaling) {
	pageWidth = width;
	pageHeight = height;
	pageScaling = scaling;
}

// With scaling on, the page is zoomed to the width of the window.
function layout() {
	if (pageScaling && pageWidth > 0 && document.body) {
		var w = window.innerWidth || document.documentElement.clientWidth;
		document.body.style.zoom = w / pageWidth;
	}
}
