// One object animation of an exported page.
function animation(target, path, duration, trigger, delay, motion, loopCycles, reverse, scalex, scaley, initialOpacity, finalOpacity) {
	this.target = target;
	this.path = path;
	this.duration = duration > 0 ? duration : 1;
	this.trigger = trigger;
	this.delay = delay;
	this.motion = motion;
	this.loopCycles = loopCycles;
	this.reverse = reverse;
	this.scalex = scalex;
	this.scaley = scaley;
	this.initialOpacity = initialOpacity;
	this.finalOpacity = finalOpacity;
}

// Places the target at time ms after the animation started; false once it is over.
animation.prototype.step = function(element, ms) {
	var cycles = this.loopCycles > 0 ? this.loopCycles : 1;
	var t = ms / this.duration, done = t >= cycles;
	if (done) t = cycles;
	var c = Math.floor(t), f = t - c;
	if (done) f = 1;
	if (this.reverse && c % 2 == 1) f = 1 - f;
	var p = animationProgress(this.motion, f);
	var pt = pointOnPath(this.path, p);
	element.style.position = "absolute";
	element.style.left = pt[0] + "px";
	element.style.top = pt[1] + "px";
	var sx = 1 + (this.scalex - 1) * p, sy = 1 + (this.scaley - 1) * p;
	element.style.transform = "scale(" + sx + "," + sy + ")";
	element.style.opacity = this.initialOpacity + (this.finalOpacity - this.initialOpacity) * p;
	return !done;
};
