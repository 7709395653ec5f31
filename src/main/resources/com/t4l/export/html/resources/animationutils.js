// Timing curves: 0 linear, 1 ease in and out, 2 ease in, 3 ease out, 4 bounce.
function animationProgress(motion, t) {
	if (motion == 0) return t;
	if (motion == 2) return t * t;
	if (motion == 3) return 1 - (1 - t) * (1 - t);
	if (motion == 4) return Math.abs(Math.sin(t * Math.PI * 2.5)) * (1 - t) + t;
	return (1 - Math.cos(t * Math.PI)) / 2;
}

// The point at fraction t along a path of [x,y] points.
function pointOnPath(path, t) {
	if (path.length == 0) return [0, 0];
	if (path.length == 1 || t <= 0) return path[0];
	if (t >= 1) return path[path.length - 1];
	var f = t * (path.length - 1), i = Math.floor(f), r = f - i;
	return [path[i][0] + (path[i + 1][0] - path[i][0]) * r, path[i][1] + (path[i + 1][1] - path[i][1]) * r];
}
