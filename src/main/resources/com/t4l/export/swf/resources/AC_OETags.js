// Writes the player object tag for a movie.
function AC_FL_RunContent(src, width, height) {
	document.write('<object type="application/x-shockwave-flash" data="' + src + '" width="' + width + '" height="' + height + '"><param name="movie" value="' + src + '"></object>');
}
